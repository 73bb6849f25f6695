// Stand-in for the host server's page engine: runs PDF tags given on the command line as a page
// would, e.g.  cfpdf action=getinfo source=a.pdf name=info -- cfpdf action=protect ...
package coldfusion.example;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.Tag;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class RunTags {

    public static void main(String[] args) {
        System.out.println("PDF service found: " + ServiceFactory.getPDFService().getClass().getName());
        NeoPageContext pc = new NeoPageContext();
        List<List<String>> tags = new ArrayList<>(List.of(new ArrayList<>()));
        for (String arg : args) {
            if (arg.equals("--")) {
                tags.add(new ArrayList<>());
            } else {
                tags.get(tags.size() - 1).add(arg);
            }
        }
        Tag parent = null;
        Deque<Tag> subforms = new ArrayDeque<>();
        boolean skipping = false;
        for (List<String> words : tags) {
            String name = words.isEmpty() ? "" : words.get(0).toLowerCase();
            boolean topLevel = name.equals("cfpdf") || name.equals("cfpdfform");
            if (topLevel) {
                end(parent);
                parent = null;
                subforms.clear();
                skipping = false;
            }
            if (skipping || name.isEmpty()) {
                continue;
            }
            try {
                if (name.equals("/cfpdfsubform")) {
                    if (!subforms.isEmpty()) {
                        subforms.pop().doEndTag();
                    }
                    continue;
                }
                Tag tag = (Tag) Class.forName(className(name)).getDeclaredConstructor().newInstance();
                tag.setPageContext(pc);
                tag.setParent(subforms.isEmpty() ? parent : subforms.peek());
                for (String pair : words.subList(1, words.size())) {
                    int eq = pair.indexOf('=');
                    if (eq < 1) {
                        throw new IllegalArgumentException("Expected name=value, got " + pair);
                    }
                    set(tag, pair.substring(0, eq), pair.substring(eq + 1));
                }
                if (topLevel) {
                    parent = tag;
                }
                tag.doStartTag();
                if (name.equals("cfpdfsubform")) {
                    subforms.push(tag);
                } else if (!topLevel) {
                    tag.doEndTag();
                }
            } catch (Exception e) {
                report(name, e);
                parent = null;
                skipping = true;
            }
        }
        end(parent);
        for (String var : Collections.list(pc.getAttributeNamesInScope(PageContext.PAGE_SCOPE))) {
            Object value = pc.getAttribute(var);
            if (value instanceof Map) {
                System.out.println(var + " =");
                ((Map<?, ?>) value).forEach((k, v) -> System.out.println("    " + k + " = " + show(v)));
            } else {
                System.out.println(var + " = " + show(value));
            }
        }
        ServiceFactory.shutdown();
    }

    private static void end(Tag tag) {
        try {
            if (tag != null) {
                tag.doEndTag();
            }
        } catch (Exception e) {
            report("cf" + tag.getClass().getSimpleName().replaceAll("Tag$", "").toLowerCase(), e);
        }
    }

    private static String className(String tagName) {
        String cls = Map.of("cfpdf", "PDFTag", "cfpdfparam", "PDFParamTag", "cfpdfform", "PDFFormTag",
                "cfpdfformparam", "PDFFormParamTag", "cfpdfsubform", "PDFSubformTag").get(tagName);
        if (cls == null) {
            throw new IllegalArgumentException("Unknown tag " + tagName);
        }
        return "coldfusion.tagext.pdf." + cls;
    }

    /** Calls the tag's one-argument setter for the attribute, converting the text as the server does. */
    private static void set(Tag tag, String attr, String text) throws Exception {
        for (Method m : tag.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + attr)) {
                m.invoke(tag, convert(text, m.getParameterTypes()[0]));
                return;
            }
        }
        throw new IllegalArgumentException("The tag has no attribute " + attr);
    }

    private static Object convert(String text, Class<?> type) {
        String t = text.trim().toLowerCase();
        if (type == boolean.class || type == Boolean.class) {
            // Only yes, true, 1, no, false and 0 count as booleans here, while the server also
            // takes any other number as a boolean, with non-zero meaning true.
            if (List.of("yes", "true", "1", "no", "false", "0").contains(t)) {
                return List.of("yes", "true", "1").contains(t);
            }
            throw new IllegalArgumentException(text + " is not a boolean");
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(t);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(t);
        } else if (Map.class.isAssignableFrom(type)) {
            Struct struct = new Struct();
            for (String entry : text.split(";")) {
                int colon = entry.indexOf(':');
                if (colon > 0) {
                    struct.put(entry.substring(0, colon), entry.substring(colon + 1));
                }
            }
            return struct;
        } else if (type == String.class || type == Object.class) {
            return text;
        }
        throw new IllegalArgumentException("Cannot give text to a " + type.getSimpleName() + " attribute");
    }

    private static void report(String name, Throwable e) {
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        System.out.println("Error in " + name + ": " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
    }

    private static String show(Object value) {
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
    }
}
