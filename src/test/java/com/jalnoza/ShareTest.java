/*
 * Checks the web page's WeChat share, from the injected JavaScript object to the SendMessageToWX
 * request. Setup swaps the activity's private iwxapi for a proxy that records sendReq and forwards
 * every other call to the real SDK object. Each test shares once and inspects the single request,
 * including its 150 by 150 thumbnail, which comes from either the fetched image or the fallback.
 */
package com.jalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebView;

import com.jalnoza.YFCater.R;
import com.jalnoza.activity.WebviewActivity;
import com.jalnoza.common.interfaces.CommonJavascriptInterface;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page shares to WeChat through injectedJS; the WeChat app is another program, so sendReq is where it ends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {

    private WebviewActivity activity;
    /**
     * Copy-on-write list, because sendReq may be called off the test thread while idleUntil reads
     * it.
     */
    private final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<>();

    @Before
    public void openWebScreenAndWatchSendReq() throws Exception {
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        Field field = WebviewActivity.class.getDeclaredField("iwxapi");
        field.setAccessible(true);
        IWXAPI sdk = (IWXAPI) field.get(activity);
        field.set(activity, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                // Returns add's true as sendReq's boolean result, so the send reports success.
                return sent.add((SendMessageToWX.Req) args[0]);
            }
            // All other methods go to the original SDK instance.
            return method.invoke(sdk, args);
        }));
    }

    /** Shares through the page's interface and returns the thumbnail's colour. */
    private int share(String imgUrl) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.wv_webview);
        ((CommonJavascriptInterface) shadowOf(webView).getJavascriptInterface("injectedJS"))
                .orderShareFunction("今日套餐", "红烧肉", imgUrl, "http://app.example/m/#/share?id=3");
        // Answers come back from RxJava's io threads, so the test pumps the looper until the
        // request arrives.
        idleUntil(() -> !sent.isEmpty());
        SendMessageToWX.Req req = sent.get(0);
        // checkArgs is the SDK's own validation of the request.
        assertTrue(req.checkArgs());
        assertEquals("今日套餐", req.message.title);
        assertEquals("红烧肉", req.message.description);
        assertEquals("http://app.example/m/#/share?id=3", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.transaction.startsWith("webpage"));
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // A 300 by 200 source still gives a 150 by 150 thumbnail, so the image is scaled to a
        // fixed size.
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // The centre pixel, at 75,75, carries the image's fill colour.
        return thumb.getPixel(75, 75);
    }

    @Test
    public void sharesPageWithItsImage() throws Exception {
        // A solid red PNG, served by a local HttpServer on a free port.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/dish.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        try {
            assertEquals(Color.RED, share("http://127.0.0.1:" + images.getAddress().getPort() + "/dish.png"));
        } finally {
            // stop(0) shuts the server without waiting for open exchanges.
            images.stop(0);
        }
    }

    @Test
    public void imageThatCannotBeFetchedFallsBackToAppIcon() throws Exception {
        // The login server has no such image, so the thumbnail falls back to the app icon, whose
        // centre pixel the test expects to be 0xfff86f1f.
        assertEquals(0xfff86f1f, share("http://127.0.0.1:" + server.port() + "/missing.png"));
    }
}
