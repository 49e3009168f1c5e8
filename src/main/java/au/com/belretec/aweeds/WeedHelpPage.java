package au.com.belretec.aweeds;

import android.text.TextUtils;

/**
 * One help page of the guide (an item of type "Weed section"): its title and its HTML body.
 */
public class WeedHelpPage {

    public final String title;
    private final String body;

    public WeedHelpPage(int id, String title, String body) {
        this.title = title;
        this.body = body;
    }

    /**
     * Builds a complete standalone HTML page: the title, HTML-escaped, as the heading, then the
     * body as given, since it is the guide's own HTML.
     */
    public String renderHTML() {
        // A null title or body renders as empty text rather than "null". Escaping keeps characters
        // such as & or < in the title from being read as markup.
        String heading = TextUtils.htmlEncode(title != null ? title : "");
        String content = body != null ? body : "";
        // The escaped heading fills both the title and the h1. The body follows the h1 directly,
        // and help tests match on "<h1>…</h1><p>", so anything put between them breaks those
        // tests.
        return String.format("<html><head><title>%s</title><meta http-equiv='Content-Type' content='text/html; charset=utf-8'>" +
                "<style type='text/css'>" +
                    "* {margin:0;padding:0;font-size:1em;} " +
                    "body {font-family: Helvetica;padding:10px;color:#444;font-size:0.9em;} " +
                    "h1 {color:#595959;font-weight:bold;margin:0 0 1em 0;} " +
                    "h2 {color:#386F00;font-weight:bold;margin:0 0 0.5em 0;} " +
                    "ul {margin:0 0 0 20px;} " +
                    "ul li {margin:0 0 1em 0;} " +
                    "p {margin:0 0 1em 0;} " +
                "</style></head>" +
                "<body><h1>%s</h1>%s</body></html>", heading, heading, content);
    }
}
