// Stand-in for org.geometerplus.zlibrary.core.resources.ZLResource (the FBReader library, not on
// Maven Central). The library's tree of UI strings: resource(key) is a top-level node,
// getResource(key) a child and getValue() its text. The stand-in reads the tree from the app's XML
// resource res/xml/fbreader_resources.xml, written in the library's format
// (<resources><node name="menu"><node name="bookmarks" value="Bookmarks"/></node></resources>).
// A key that is not there gives a node whose value is "????????", as the library shows missing
// strings.
package org.geometerplus.zlibrary.core.resources;

import android.content.res.XmlResourceParser;

import org.geometerplus.zlibrary.ui.android.R;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public abstract class ZLResource {
    private static final String MISSING_VALUE = "????????";
    private static Node ourRoot;

    public final String Name;

    protected ZLResource(String name) {
        Name = name;
    }

    public static ZLResource resource(String key) {
        return root().getResource(key);
    }

    public abstract ZLResource getResource(String key);

    public abstract String getValue();

    private static synchronized Node root() {
        if (ourRoot != null) {
            return ourRoot;
        }
        Node root = new Node("", null);
        ZLAndroidApplication app = ZLAndroidApplication.Instance();
        if (app == null) {
            // Nothing to read from yet; the next lookup tries again.
            return root;
        }
        load(app, root);
        ourRoot = root;
        return root;
    }

    private static void load(ZLAndroidApplication app, Node root) {
        try (XmlResourceParser parser = app.getResources().getXml(R.xml.fbreader_resources)) {
            Deque<Node> stack = new ArrayDeque<>();
            stack.push(root);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "node".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    Node node = new Node(name, parser.getAttributeValue(null, "value"));
                    stack.peek().children.put(name, node);
                    stack.push(node);
                } else if (event == XmlPullParser.END_TAG && "node".equals(parser.getName())) {
                    stack.pop();
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class Node extends ZLResource {
        final Map<String, Node> children = new HashMap<>();
        private final String myValue;

        Node(String name, String value) {
            super(name);
            myValue = value;
        }

        @Override
        public ZLResource getResource(String key) {
            Node child = children.get(key);
            return child != null ? child : new Missing(key);
        }

        @Override
        public String getValue() {
            return myValue != null ? myValue : MISSING_VALUE;
        }
    }

    private static final class Missing extends ZLResource {
        Missing(String name) {
            super(name);
        }

        @Override
        public ZLResource getResource(String key) {
            return new Missing(key);
        }

        @Override
        public String getValue() {
            return MISSING_VALUE;
        }
    }
}
