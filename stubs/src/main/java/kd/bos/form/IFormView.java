// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    IFormView getParentView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);
    <T> T getService(Class<T> type);
    <T extends Control> T getControl(String key);
    void showForm(FormShowParameter parameter);
    void close();
    void activate();
    void sendFormAction(IFormView view);
    void returnDataToParent(Object data);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer ms);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, Integer ms);
    void showMessage(String msg);
    void showMessage(String msg, String detail);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    OperationResult invokeOperation(String operateKey);
    void showLoading(String text);
    void hideLoading();
}
