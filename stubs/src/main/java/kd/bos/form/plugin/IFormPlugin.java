// Stand-in for the platform, written from the project's calls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
    IFormView getView();
}
