/*
 * Template files of result-document rows. A result row names an attachment (achievement / document)
 * type; the type keeps its template files in its "templatefile" attachment field, whose rows hold the
 * file (bd_attachment: name, url) in fbasedataid. The row's own template-file column shows the name
 * of the type's first file, and a click on it downloads that file.
 */
package pmgt.pmpt.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PmPlanAchieveHelper {

    /**
     * Fills the template-file column of row rowIndex of entryKey with the name of the type's first
     * template file and the result-name column with the type's name. A null type clears the
     * template file and leaves the result name as typed.
     */
    public static void setTemplateFile(IFormView view, int rowIndex, String templateFileField, DynamicObject attachType,
            String resultNameField, String entryKey) {
        IDataModel model = view.getModel();
        DynamicObject file = getFirstTemplateFile(attachType);
        model.setValue(templateFileField, file == null ? null : file.getString("name"), rowIndex);
        if (attachType != null) {
            model.setValue(resultNameField, attachType.getString("name"), rowIndex);
        }
        view.updateView(entryKey);
    }

    /**
     * Downloads the first template file of the attachment type in attachTypeField of the current row
     * of entryKey. Without a row, a type or a file, a tip is shown instead.
     */
    public static void downLoadTemplateFile(IFormView view, String entryKey, String attachTypeField) {
        IDataModel model = view.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject row = rowIndex < 0 ? null : model.getEntryRowEntity(entryKey, rowIndex);
        DynamicObject file = row == null ? null : getFirstTemplateFile(row.getDynamicObject(attachTypeField));
        if (file == null || file.getString("url") == null) {
            view.showTipNotification(ResManager.loadKDString("当前成果类型没有模板文件。", "PmPlanAchieveHelper_0", "pmgt-pmpt-business", new Object[0]));
            return;
        }
        view.download(file.getString("url"));
    }

    private static DynamicObject getFirstTemplateFile(DynamicObject attachType) {
        if (attachType == null || !attachType.containsProperty("templatefile")) {
            return null;
        }
        DynamicObjectCollection files = attachType.getDynamicObjectCollection("templatefile");
        return files == null || files.isEmpty() ? null : files.get(0).getDynamicObject("fbasedataid");
    }
}
