// Stand-in for the planning base module's task report list plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * Base of the task report list (the tasks a user reports progress on). Operation "plbzwc" (batch
 * mark completed) asks batchMarkCompleted to confirm the selected tasks (ids cached under
 * "batchMarkTaskIds", confirm callback "plbzwc"); on Yes / OK each cached task is finished: percent
 * 100, actual end today, completion status on time or overdue, and its versions and relation tasks
 * through updateRelateTaskData.
 */
public class TaskReportListPlugin extends AbstractPmgtListPlugin {
    public static final String BATCH_MARK = "plbzwc";

    /** The application of the list (see PlacsPluginHelper.appId). */
    public String getAppId() {
        return PlacsPluginHelper.appId(getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (BATCH_MARK.equals(((FormOperate) args.getSource()).getOperateKey())) {
            batchMarkCompleted(args);
        }
    }

    protected void batchMarkCompleted(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (!BATCH_MARK.equals(e.getCallBackId())
                || (e.getResult() != MessageBoxResult.Yes && e.getResult() != MessageBoxResult.OK)) {
            return;
        }
        String cached = getPageCache().get("batchMarkTaskIds");
        if (cached == null || cached.isEmpty()) {
            return;
        }
        List<Object> taskIds = SerializationUtils.fromJsonStringToList(cached, Object.class);
        String taskEntity = MetaDataUtil.getEntityId(getAppId(), "task");
        Date today = today();
        int count = 0;
        for (Object taskId : taskIds) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, taskEntity);
            if (task == null) {
                continue;
            }
            Date planEnd = task.getDate("planendtime");
            task.set("percent", new BigDecimal(100));
            task.set("realendtime", today);
            task.set("completionstatus", planEnd == null || !today.after(planEnd)
                    ? CompletionStatusEnum.ONTIMECOMPLETE.getValue() : CompletionStatusEnum.OVERDUECOMPLETE.getValue());
            SaveServiceHelper.save(task);
            updateRelateTaskData(task);
            count++;
        }
        getPageCache().put("batchMarkTaskIds", null);
        getView().showSuccessNotification(String.format(ResManager.loadKDString("已标注完成%s个任务。",
                "TaskReportListPlugin_2", "pccs-placs-formplugin", new Object[0]), count));
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }

    protected void updateRelateTaskData(DynamicObject task) {
    }

    /** Options of the major filter: the records (enabled ones, when the entity has
     * "enable") of the entity the task's majortype refers to. */
    protected List<ComboItem> buildMajorTypeCombo() {
        MainEntityType taskType = EntityMetadataCache.getDataEntityType(MetaDataUtil.getEntityId(getAppId(), "task"));
        DynamicProperty majorType = taskType == null ? null : taskType.getProperty("majortype");
        if (majorType == null || majorType.getBaseEntityId() == null) {
            return new ArrayList<>();
        }
        String entity = majorType.getBaseEntityId();
        MainEntityType majorEntity = EntityMetadataCache.getDataEntityType(entity);
        boolean hasEnable = majorEntity != null && majorEntity.getProperty("enable") != null;
        return BuildCommonFilterList.buildComboItem(entity, hasEnable ? new QFilter("enable", "=", "1") : null);
    }

    private static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
