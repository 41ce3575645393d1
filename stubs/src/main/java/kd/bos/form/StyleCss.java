// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

public class StyleCss {
    private String width, height;
    public void setWidth(String width) { this.width = width; }
    public void setHeight(String height) { this.height = height; }
}
