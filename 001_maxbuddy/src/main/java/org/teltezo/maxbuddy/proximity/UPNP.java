/*
 * Minimal SOAP client for a router's UPnP control endpoint. createEnvelope wraps a request element
 * in a SOAP Envelope and Body. getSOAP posts that envelope to a fixed WLAN configuration control
 * path on the given host and port and returns the parsed XML response. When the router answers
 * 401, the request is repeated once with an HTTP digest header built from the challenge, an empty
 * user name and the password from setPassword. setPassword must therefore be called before any
 * protected action.
 */
package org.teltezo.maxbuddy.proximity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class UPNP
{

   private final String _host;
   private final int _port;

   private String _password;

   public UPNP(String host)
   {
      this(host, 49000);
   }

   public UPNP(String host, int port)
   {
      super();
      _host = host;
      _port = port;
   }

   public void setPassword(String password)
   {
      _password = password;
   }

   public Document createEnvelope(Element content)
   {
      Document doc = new Document();
      Namespace ns = Namespace.getNamespace("s", "http://schemas.xmlsoap.org/soap/envelope/");

      doc.setRootElement(new Element("Envelope", ns).addContent(new Element("Body", ns).addContent(content)));
      return doc;
   }

   public Document getSOAP(Document envelope, String action) throws Exception
   {
      return internalGetSOAP(envelope, action, null);
   }

   private Document internalGetSOAP(Document envelope, String action, Header auth) throws Exception
   {
      HttpClient httpclient = new DefaultHttpClient();
      // Every action goes to this same control path; only the Soapaction header names the
      // operation.
      String url = "http://" + _host + ":" + _port + "/upnp/control/wlanconfig1";
      HttpPost post = new HttpPost(url);
      post.addHeader("Soapaction", "\"" + action + "\"");
      post.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
      if (auth != null)
         post.addHeader(auth);
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      // The envelope is serialized compactly as UTF-8 to match the Content-Type header, then
      // buffered so the same bytes form the request entity.
      new XMLOutputter(Format.getCompactFormat()).output(envelope, new OutputStreamWriter(byteOut, "UTF-8"));
      post.setEntity(new ByteArrayEntity(byteOut.toByteArray()));
      // Each call's client is shut down at its end, which also releases an unread response.
      try
      {
         HttpResponse response = httpclient.execute(post);
         int status = response.getStatusLine().getStatusCode();
         // Only 200 is parsed; 401 leads to the digest retry, and any other status throws an
         // IOException carrying the status line.
         if (status == HttpStatus.SC_OK)
         {
            // SOAP responses carry no DTD; refuse doctypes and entities from the network
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setExpandEntities(false);
            return builder.build(response.getEntity().getContent());
         }
         else if (status == HttpStatus.SC_UNAUTHORIZED)
         {
            // A non-null auth marks the retry, so a second 401 means the credentials were rejected
            // and the recursion stops after one retry.
            if (auth != null)
               throw new IllegalArgumentException("Authorization failed");
            else if (_password == null)
               throw new IllegalArgumentException("Password required");
            DigestScheme md5Auth = new DigestScheme();
            Header challenge = response.getFirstHeader("WWW-Authenticate");
            md5Auth.processChallenge(challenge);
            // The digest is computed for POST on the URL's path alone, with the empty string as
            // user name.
            Header solution = md5Auth.authenticate(new UsernamePasswordCredentials("", _password),
               new BasicHttpRequest("POST", new URL(url).getPath()));
            // The retry opens its own client, and this call's client is shut down by the finally
            // block once the retry has returned.
            return internalGetSOAP(envelope, action, solution);
         }
         else
            throw new IOException("Invalid response: " + response.getStatusLine());
      }
      finally
      {
         httpclient.getConnectionManager().shutdown();
      }
   }
}
