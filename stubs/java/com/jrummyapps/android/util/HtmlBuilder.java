// Replacement for com.jrummyapps.android.util.HtmlBuilder (the html-builder library), written from
// the fluent calls WeatherNewsDialog makes; toString() gives the HTML text for Html.fromHtml.
package com.jrummyapps.android.util;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    /** Starts a font element; Font.close() writes it and returns to this builder. */
    public Font font() {
        return new Font();
    }

    /** Opens a bold element; the rest of the text is bold. */
    public HtmlBuilder b() {
        html.append("<b>");
        return this;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {
        private String color;
        private final StringBuilder text = new StringBuilder();

        public Font color(int color) {
            this.color = String.format("#%06X", color & 0xFFFFFF);
            return this;
        }

        public Font text(String text) {
            this.text.append(android.text.TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            html.append("<font").append(color == null ? "" : " color=\"" + color + "\"").append('>')
                    .append(text).append("</font>");
            return HtmlBuilder.this;
        }
    }
}
