// Sample user script: reports every room whose window is open.
// To use it in the program, copy it into the scripts folder of the data folder
// (e.g. ~/.maxbuddy/scripts) and tick it in the settings' "Skripte" tab.

function getInfo( info ) {
	info.name = "Fenster-offen-Alarm";
	info.description = "Meldet alle 10 Sekunden jedes Zimmer, in dem ein Fenster offen ist.";
	info.interval = 10;
}

function run() {
	var ids = util.getRoomIDs();
	for( var i = 0; i < ids.length; i++ ) {
		if( util.isWindowOpen( ids[i] ) ) {
			debug( "Fenster offen: " + util.getRoom( ids[i] ).getName() );
		}
	}
}
