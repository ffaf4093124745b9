// Host stand-in (Robolectric runs the app on a desktop JVM): on Android, URLConnection.getContent()
// hands an image answer over as its InputStream, which the app's image downloads cast it to; the
// JVM's desktop handlers (java.desktop) would make an ImageProducer of it. install() sets this for the
// whole JVM, once, before the first image download of a test run.
package host;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

public class AndroidUrlContent implements ContentHandlerFactory {
    private static boolean installed;

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        try {
            URLConnection.setContentHandlerFactory(new AndroidUrlContent());
        } catch (Error alreadySet) {
            // another part of the run has set the factory already
        }
    }

    @Override
    public ContentHandler createContentHandler(String mimetype) {
        return !mimetype.startsWith("image/") ? null : new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws java.io.IOException {
                return connection.getInputStream();
            }
        };
    }
}
