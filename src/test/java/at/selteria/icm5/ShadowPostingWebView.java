package at.selteria.icm5;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps no record of postUrl and loads nothing; this shadow keeps each posted
 * url and body (null when none), and served() fetches the page a real WebView would show.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public static final List<String[]> POSTS = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] body) {
        POSTS.add(new String[] {url, body == null ? null : new String(body, StandardCharsets.UTF_8)});
    }

    public static String served(String[] post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(post[0]).openConnection();
        if (post[1] != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post[1].getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
