// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Runs an entity's operation (as bec/forms.json declares it) on stored records, with its operation plugins. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (d != null) objs.add(d);
        }
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }

    /** save stores the records; delete removes them; enable/disable set the flag field named after the colon. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
        JsonNode form = Host.entityForm(entityNumber);
        String[] spec = form.path("operations").path(operationKey).asText(operationKey).split(":");
        OperationResult r = new OperationResult();
        switch (spec[0]) {
            case "save":
                SaveServiceHelper.save(objs);
                break;
            case "delete":
                Object[] pks = new Object[objs.length];
                for (int i = 0; i < objs.length; i++) pks[i] = objs[i].getPkValue();
                DeleteServiceHelper.delete(entityNumber, pks);
                break;
            case "enable":
            case "disable":
                DynamicProperty p = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(spec[1]);
                boolean on = spec[0].equals("enable");
                for (DynamicObject d : objs) d.set(spec[1], "bool".equals(p.kind) ? (Object) on : on ? "1" : "0");
                SaveServiceHelper.save(objs);
                break;
            default:
        }
        // Every record passed in is reported as a success, including for an operation key that
        // matches no case. The platform instead runs the operation's validators and reports the
        // records that fail.
        for (DynamicObject d : objs) r.getSuccessPkIds().add(d.getPkValue());
        // Plugins here get only afterExecuteOperationTransaction, whereas the platform calls a
        // plugin at several stages of the operation.
        for (JsonNode c : form.path("opplugins").path(operationKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(c.asText()).getDeclaredConstructor().newInstance();
                plugin.setOperationResult(r);
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return r;
    }
}
