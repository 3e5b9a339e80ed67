/*
 * Declares the callback that receives details of an available update.
 */
package org.teltezo.maxbuddy.updater;

public interface IUpdateCallback {
    void updateAvailable(UpdateCheck.UpdateInfo update);
}
