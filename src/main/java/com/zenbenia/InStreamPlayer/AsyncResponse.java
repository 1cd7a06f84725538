/*
 * Single-method callback interface that is handed one String output.
 */
package com.zenbenia.InStreamPlayer;

public interface AsyncResponse {
    public void processFinish(String output);
}
