/*
 * Fills the event job form after binding with its exception message and its subscription and event
 * names. For a job with a nonzero process instance id, it looks up log content by job id, first in
 * the evt_loges log store and then in evt_log. It then localizes any JSON text and may append the
 * root job's exception. When that yields nothing, getException fills the message from the job
 * record tables, trying history before live. setEvtAndSubscriptionName runs on both the
 * early-return and normal paths.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 事件作业表单插件
 */
public class EventJobPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(EventJobPlugin.class);
    private static final String EXCEPTIONMESSAGE = "exceptionmessage";
    private static final String NAME = "name";
    private static final String EVTNAME = "evtname";
    private static final String EVTSUBSCRIPTIONNAME = "evtsubscriptionname";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        String fcontent = null;
        Long jobid = (Long) this.getModel().getValue("id");
        Long processinstanceid = (Long) this.getModel().getValue("processinstanceid");
        String lang = RequestContext.get().getLang().toString();
        // A process instance id of 0 skips the log lookups and goes straight to the job record
        // tables below.
        if (processinstanceid.longValue() != 0) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("jobid", "=", jobid));
            //从日志存储中查询异常信息
            Row row = null;
            //查询失败信息
            try (DataSet ds = LogORM.create().queryDataSet("evt_loges", "logdata_tag", filters.toArray(new QFilter[0]),
                    1, 0);) {
                // If several rows come back, the content of the last one is kept.
                for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                    row = iter.next();
                    fcontent = row.getString("logdata_tag");
                }
            } catch (Throwable throwable) {
                // A log store failure is only logged, which leaves row null so that the evt_log
                // fallback runs.
                log.warn("LogORM.queryDataSet is faile : message :" + WfUtils.getExceptionStacktrace(throwable));
            }
            // row is still null only when the log store returned no rows or failed, so evt_log is
            // queried only in those cases.
            if (row == null) {
                try (DataSet ds = QueryServiceHelper.queryDataSet("EventJobPlugin.queryContent", "evt_log", "content", filters.toArray(new QFilter[0]),
                        null);) {
                    for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                        row = iter.next();
                        fcontent = row.getString("content");
                    }
                }
            }

            //处理国际化
            try {
                // Content wrapped in braces is treated as a JSON map from language code to text;
                // the entry for the current language replaces it when present.
                if (fcontent != null && fcontent.startsWith("{") && fcontent.endsWith("}")) {
                    Map<String, String> logMap = SerializationUtils.fromJsonString(fcontent, Map.class);
                    if (logMap != null && logMap.containsKey(lang)) {
                        fcontent = logMap.get(lang);
                    }
                }
                // The marker is removed and the root job's exception detail is appended, taken
                // from the history table first and then the live job table. The names are set
                // before the early return.
                if (!PluginUtil.isEmpty(fcontent)&&fcontent.contains("Evt_Log_Cause_Real_Cause")){
                	fcontent = fcontent.replace("Evt_Log_Cause_Real_Cause", "");
                	String exceptionStr = getException(jobid,"t_evt_hijobrecord",lang);
					if (PluginUtil.isEmpty(exceptionStr)) {
						exceptionStr = getException(jobid,"t_evt_jobrecord",lang);
					}
					// The localized template places the log content first and the root job's
					// exception detail after it.
					this.getModel().setValue(EXCEPTIONMESSAGE, String.format(ResManager.loadKDString("%1$s详细信息：%2$s", "ExceptionEvtPlugin_0", "bos-bec-formplugin", new Object[0]), fcontent, exceptionStr));
					setEvtAndSubscriptionName();
					return;
                }
                // Without the marker, the content is stored as is; an empty value is overwritten
                // below by the record-table lookup.
                this.getModel().setValue(EXCEPTIONMESSAGE, fcontent);
            } catch (Throwable throwable) {
                log.warn("Log Json is faile : message :" + WfUtils.getExceptionStacktrace(throwable));
            }

        }
        //如果没有查询到日志信息则从队列记录表中获取异常信息
        if (PluginUtil.isEmpty(fcontent)) {
            fcontent = getException(jobid,"t_evt_hijobrecord",lang);
			if (PluginUtil.isEmpty(fcontent)) {
				fcontent = getException(jobid,"t_evt_jobrecord",lang);
			}
			this.getModel().setValue(EXCEPTIONMESSAGE, fcontent);
        }
        setEvtAndSubscriptionName();
    }

    /**
     * The subscription id is read from the executionId field and the event id from
     * processInstanceId; names are loaded with multilingual values and set in the current locale.
     */
    private void setEvtAndSubscriptionName() {
        // 设置订阅及事件名称
        Long subscriptionId = (Long) this.getModel().getValue("executionId");
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        boolean evtNameEmpty = true;
        if (subscriptionId != null) {
            DynamicObject subscriptionDyn = orm.queryOne("evt_subscription", "id,name,event.name",
                    new QFilter[] { new QFilter("id", "=", subscriptionId) });
            if (subscriptionDyn != null) {
                ILocaleString subscriptionName = subscriptionDyn.getLocaleString(NAME);
                if (subscriptionName != null) {
                    this.getModel().setValue(EVTSUBSCRIPTIONNAME, subscriptionName.getLocaleValue());
                }
                ILocaleString evtName = subscriptionDyn.getLocaleString("event.name");
                if (evtName != null) {
                    evtNameEmpty = false;
                    this.getModel().setValue(EVTNAME, evtName.getLocaleValue());
                }
            }
        }
        // 设置事件
        Long evtId = (Long) this.getModel().getValue("processInstanceId");
        // An event name found through the subscription's event reference wins; evt_event is
        // queried by id only when none was found, for instance when the subscription is missing or
        // has no event name.
        if (evtId != null && evtNameEmpty) {
            DynamicObject evtDyn = orm.queryOne("evt_event", "id,name",
                    new QFilter[] { new QFilter("id", "=", evtId) });
            if (evtDyn != null) {
                ILocaleString evtName = evtDyn.getLocaleString(NAME);
                if (evtName != null) {
                    this.getModel().setValue(EVTNAME, evtName.getLocaleValue());
                }
            }
        }
    }

    /**
     *  查询异常信息
     */
    private String getException(Long jobid,String table,String lang) {
        String fcontent = null;
    	// 查询作业记录中的异常信息
        String sql = "SELECT fexceptionmsg FROM "+table+" WHERE frootjobid = ? ";
        try(DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, sql, new Object[] { jobid });){
            for(Iterator<Row> iter = ds.iterator(); iter.hasNext();){
                Row row = iter.next();
                fcontent = row.getString("fexceptionmsg");
                // 实现国际化
                if(fcontent != null && fcontent.startsWith("{") && fcontent.endsWith("}")){
                    try {
                        Map<String, String> logMap = SerializationUtils.fromJsonString(fcontent, Map.class);
                        if(logMap != null && logMap.containsKey(lang)){
                            fcontent = logMap.get(lang);
                        }
                    } catch (Throwable e) {
                        log.warn("Log Json is faile : message :" + WfUtils.getExceptionStacktrace(e));
                    }
                }
            }
        }
        return fcontent;
    }
}
