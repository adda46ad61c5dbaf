/*
 * Result of a speaker-cloud call: success, or an error number and message.
 */
package com.quavador.dca;

public interface Callback2 {
    void onSuccess();

    void onFailure(int error, String message);
}
