/*
 * Single-method callback that receives one string of data.
 */
package h5game.ixlania.com.catchervideo_x5;

public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(final String data);
}
