/*
 * Callback pair for an upload, where success takes no data and error receives a URL string.
 */
package h5game.ixlania.com.catchervideo_x5;

interface IUploadCallback {
    void success();

    void error(String url);
}
