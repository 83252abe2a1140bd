// Stand-in for org.geometerplus.fbreader.bookmodel.BookModel (the FBReader library, not on Maven
// Central): the text and the table of contents of an opened book. The library renders many
// formats; the stand-in reads two. An EPUB (a zip with META-INF/container.xml) gives one text
// section per spine document (its XHTML body as plain text) and its table of contents from the
// NCX file, or else from the EPUB 3 navigation document, each entry pointing at the section its
// link leads to. Any other file is read as UTF-8 text: one section, no table of contents.
package org.geometerplus.fbreader.bookmodel;

import android.text.Html;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unlike the library's BookModel, which is built from a Book with a format plugin and holds
 * paragraph-based text models, this stub is built from a bare File and holds each section as one
 * plain string, so a caller's paragraph index is a section index. createModel first tries the file
 * as a zip, and readEpub then reads container.xml, the package document and the spine. It fills
 * mySections before reading the table of contents, because reference maps each link's path to a
 * section through sectionByPath. The NCX is used over the navigation document when both are
 * present, and an entry whose link matches no spine section gets no index.
 */
public final class BookModel {
    /** The root of the table of contents; its subtrees are the top-level entries. */
    public final TOCTree TOCTree = new TOCTree();
    private final List<String> mySections = new ArrayList<>();
    // Entries in reading order; TOCTree keeps identity equality, so each entry is its own key.
    private final Map<TOCTree, Integer> myReferences = new LinkedHashMap<>();

    private BookModel() {
    }

    public static BookModel createModel(File file) throws IOException {
        BookModel model = new BookModel();
        boolean epub = false;
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("META-INF/container.xml") != null) {
                epub = true;
                model.readEpub(zip);
            }
        } catch (java.util.zip.ZipException notZip) {
            // not a zip, so not an EPUB
        } catch (XmlPullParserException e) {
            throw new IOException("Broken EPUB: " + e.getMessage(), e);
        }
        if (!epub) {
            try (InputStream in = new FileInputStream(file)) {
                model.mySections.add(new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        return model;
    }

    public int getSectionCount() {
        return mySections.size();
    }

    public String getSectionText(int index) {
        return mySections.get(index);
    }

    /** The section a table-of-contents entry leads to, or -1 when its link leads nowhere known. */
    public int getSectionIndex(TOCTree tree) {
        Integer index = myReferences.get(tree);
        return index != null ? index : -1;
    }

    /** The last entry (in reading order) that starts at or before the given section, or null. */
    public TOCTree findEntry(int sectionIndex) {
        TOCTree found = null;
        int foundIndex = -1;
        for (Map.Entry<TOCTree, Integer> e : myReferences.entrySet()) {
            int index = e.getValue();
            if (index <= sectionIndex && index >= foundIndex) {
                found = e.getKey();
                foundIndex = index;
            }
        }
        return found;
    }

    private void readEpub(ZipFile zip) throws IOException, XmlPullParserException {
        String opfPath = null;
        XmlPullParser container = parser(text(zip, "META-INF/container.xml"));
        for (int e = container.getEventType(); e != XmlPullParser.END_DOCUMENT; e = container.next()) {
            if (e == XmlPullParser.START_TAG && "rootfile".equals(local(container.getName()))) {
                opfPath = container.getAttributeValue(null, "full-path");
                break;
            }
        }
        if (opfPath == null) {
            throw new IOException("EPUB without a package document");
        }
        String opfDir = dir(opfPath);

        Map<String, String[]> items = new HashMap<>(); // id -> {href, media-type, properties}
        List<String> spine = new ArrayList<>();
        String ncxId = null;
        XmlPullParser opf = parser(text(zip, opfPath));
        for (int e = opf.getEventType(); e != XmlPullParser.END_DOCUMENT; e = opf.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String name = local(opf.getName());
            if ("item".equals(name)) {
                items.put(opf.getAttributeValue(null, "id"), new String[]{
                        resolve(opfDir, opf.getAttributeValue(null, "href")),
                        opf.getAttributeValue(null, "media-type"),
                        opf.getAttributeValue(null, "properties")});
            } else if ("spine".equals(name)) {
                ncxId = opf.getAttributeValue(null, "toc");
            } else if ("itemref".equals(name)) {
                spine.add(opf.getAttributeValue(null, "idref"));
            }
        }

        Map<String, Integer> sectionByPath = new LinkedHashMap<>();
        for (String idref : spine) {
            String[] item = items.get(idref);
            if (item == null || zip.getEntry(item[0]) == null) {
                continue;
            }
            sectionByPath.put(item[0], mySections.size());
            mySections.add(htmlToText(text(zip, item[0])));
        }

        String ncxPath = null;
        String navPath = null;
        for (Map.Entry<String, String[]> e : items.entrySet()) {
            String[] item = e.getValue();
            if (e.getKey().equals(ncxId) || "application/x-dtbncx+xml".equals(item[1])) {
                ncxPath = item[0];
            }
            if (item[2] != null && (" " + item[2] + " ").contains(" nav ")) {
                navPath = item[0];
            }
        }
        if (ncxPath != null && zip.getEntry(ncxPath) != null) {
            readNcx(parser(text(zip, ncxPath)), dir(ncxPath), sectionByPath);
        } else if (navPath != null && zip.getEntry(navPath) != null) {
            readNav(parser(text(zip, navPath)), dir(navPath), sectionByPath);
        }
    }

    private void readNcx(XmlPullParser p, String baseDir, Map<String, Integer> sectionByPath)
            throws IOException, XmlPullParserException {
        Deque<TOCTree> stack = new ArrayDeque<>();
        stack.push(TOCTree);
        boolean inLabelText = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            String name = e == XmlPullParser.START_TAG || e == XmlPullParser.END_TAG ? local(p.getName()) : null;
            if (e == XmlPullParser.START_TAG) {
                if ("navPoint".equals(name)) {
                    stack.push(new TOCTree(stack.peek()));
                } else if ("text".equals(name) && stack.size() > 1 && stack.peek().getText() == null) {
                    inLabelText = true;
                } else if ("content".equals(name) && stack.size() > 1) {
                    reference(stack.peek(), baseDir, p.getAttributeValue(null, "src"), sectionByPath);
                }
            } else if (e == XmlPullParser.END_TAG) {
                if ("navPoint".equals(name) && stack.size() > 1) {
                    stack.pop();
                } else if ("text".equals(name)) {
                    inLabelText = false;
                }
            } else if (e == XmlPullParser.TEXT && inLabelText) {
                stack.peek().setText(p.getText());
            }
        }
    }

    private void readNav(XmlPullParser p, String baseDir, Map<String, Integer> sectionByPath)
            throws IOException, XmlPullParserException {
        Deque<TOCTree> stack = new ArrayDeque<>();
        stack.push(TOCTree);
        int navDepth = 0;
        boolean inToc = false;
        boolean done = false;
        StringBuilder label = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && !done; e = p.next()) {
            String name = e == XmlPullParser.START_TAG || e == XmlPullParser.END_TAG ? local(p.getName()) : null;
            if (e == XmlPullParser.START_TAG) {
                if ("nav".equals(name)) {
                    navDepth++;
                    String type = p.getAttributeValue(null, "epub:type");
                    if (!inToc && (type == null || type.contains("toc"))) {
                        inToc = true;
                    }
                } else if (inToc && "li".equals(name)) {
                    stack.push(new TOCTree(stack.peek()));
                } else if (inToc && "a".equals(name) && stack.size() > 1) {
                    reference(stack.peek(), baseDir, p.getAttributeValue(null, "href"), sectionByPath);
                    label = new StringBuilder();
                } else if (inToc && "span".equals(name) && stack.size() > 1 && label == null) {
                    label = new StringBuilder();
                }
            } else if (e == XmlPullParser.END_TAG) {
                if ("nav".equals(name)) {
                    navDepth--;
                    if (inToc && navDepth == 0) {
                        done = true;
                    }
                } else if (inToc && "li".equals(name) && stack.size() > 1) {
                    stack.pop();
                } else if (label != null && ("a".equals(name) || "span".equals(name))) {
                    if (stack.peek().getText() == null) {
                        stack.peek().setText(label.toString());
                    }
                    label = null;
                }
            } else if (e == XmlPullParser.TEXT && label != null) {
                label.append(p.getText());
            }
        }
    }

    private void reference(TOCTree tree, String baseDir, String href, Map<String, Integer> sectionByPath) {
        if (href == null) {
            return;
        }
        int hash = href.indexOf('#');
        String path = resolve(baseDir, hash >= 0 ? href.substring(0, hash) : href);
        Integer index = sectionByPath.get(path);
        if (index != null) {
            myReferences.put(tree, index);
        }
    }

    private static String htmlToText(String html) {
        String body = html;
        int start = indexOfIgnoreCase(html, "<body");
        if (start >= 0) {
            int open = html.indexOf('>', start);
            int end = indexOfIgnoreCase(html, "</body>");
            body = html.substring(open + 1, end > open ? end : html.length());
        }
        String text = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString();
        return text.replace("\uFFFC", "").trim();
    }

    private static int indexOfIgnoreCase(String s, String what) {
        return s.toLowerCase(java.util.Locale.ROOT).indexOf(what);
    }

    private static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        try {
            p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException ignored) {
            // strict parsing then
        }
        p.setInput(new StringReader(xml));
        return p;
    }

    private static String local(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String text(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("Missing in EPUB: " + path);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String dir(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /** The zip path of href (URL-encoded, relative to baseDir), with "." and ".." resolved. */
    private static String resolve(String baseDir, String href) {
        String decoded;
        try {
            decoded = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            decoded = href;
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (baseDir + decoded).split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }
}
