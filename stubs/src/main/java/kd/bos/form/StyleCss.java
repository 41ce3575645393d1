// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

public class StyleCss {
    private String width, height;
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
}
