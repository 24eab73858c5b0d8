/*
 * Rewrites the values XML of lower-precedence res directories in place so that aapt v1 accepts
 * them together. main walks the argument directories in order. For each values* folder it parses
 * every .xml file, passes each top-level element to fix, and writes the document back unless it
 * comes from the first directory. fix turns id elements into items and maps android:lStar to a
 * local attr. It drops or strips attrs with a format or values that an earlier directory already
 * declared.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: aapt v1 takes each -S as an overlay, not as a merged set, so the AARs' values files
 * are rewritten in place before it runs. Arguments: res dirs, highest precedence first; the first
 * (the app's own) is only read.
 */
public class FixRes {
    /**
     * Attr names declared, with a format or values, by the directories already processed; a later
     * declaration of one of these names is a duplicate.
     */
    private final Set<String> defined = new HashSet<>();
    /**
     * Names declared by the current directory only. They join defined after the whole directory is
     * done, so two values folders of one directory (say values and values-v21) never cancel each
     * other.
     */
    private Set<String> here;

    public static void main(String[] args) throws Exception {
        FixRes fix = new FixRes();
        for (int i = 0; i < args.length; i++) {
            fix.here = new HashSet<>();
            File[] values = new File(args[i]).listFiles((d, n) -> n.startsWith("values"));
            if (values == null) continue;
            for (File dir : values) {
                File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
                if (files == null) continue;
                for (File f : files) {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
                    // children returns a copy, so fix may remove or rename the element without
                    // upsetting this loop.
                    for (Element e : children(doc.getDocumentElement())) fix.fix(doc, e, false);
                    if (i > 0) TransformerFactory.newInstance().newTransformer()
                            .transform(new DOMSource(doc), new StreamResult(f));
                }
            }
            fix.defined.addAll(fix.here);
        }
    }

    private void fix(Document doc, Element e, boolean inStyleable) {
        switch (e.getTagName()) {
            case "id":
                // <id name="x"/> is unknown to aapt v1.
                ((Element) doc.renameNode(e, null, "item")).setAttribute("type", "id");
                break;
            case "declare-styleable":
                for (Element c : children(e)) fix(doc, c, true);
                break;
            case "attr":
                String name = e.getAttribute("name");
                // After the rename the attr falls through and is recorded or removed like any
                // other local attr.
                if (name.equals("android:lStar")) {
                    // API 31, unknown to this aapt: a local attr keeps the library's R field.
                    name = "android_lStar";
                    e.setAttribute("name", name);
                    e.setAttribute("format", "float");
                }
                // Platform attrs are kept only as references: their format goes, and their names
                // never enter here or defined.
                if (name.startsWith("android:")) {
                    e.removeAttribute("format");
                    break;
                }
                // No format and no values means a reference to an attr declared elsewhere, so it
                // is left untouched.
                if (!e.hasAttribute("format") && children(e).isEmpty()) break;
                if (!defined.contains(name)) {
                    here.add(name);
                } else if (inStyleable) {
                    e.removeAttribute("format");
                    for (Element c : children(e)) e.removeChild(c);
                } else {
                    e.getParentNode().removeChild(e);
                }
                break;
        }
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }
}
