/*
 * Base form plugin for the home page card plugins. It holds the string keys they share for app
 * ids, job entities, form parameters and the statistics setting. Unless a subclass overrides them,
 * getOldestTime yields the current time from WfUtils, both SQL builders yield empty strings, and
 * showForm does nothing.
 */
package kd.bos.bec.homepage;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.WfUtils;

@Deprecated
public class AbstractBecIndexPlugin extends AbstractFormPlugin {

	protected static final String APPID = "appid";
	protected static final String EVT_JOB = "evt_job";
	protected static final String BILL_FORM_ID = "billFormId";
	protected static final String LIST = "list";
	protected static final String TYPE = "type";
	protected static final String _SUBMAINTAB = "_submaintab_";
	protected static final String FILTER_SCHEME_ID = "filterSchemeId";
	protected static final String JOBCURRENTCOUNT = "jobcurrentcount";
	protected static final String EVT_JOBSTATISTICS = "evt_jobstatistics";

	protected static final String HANDLERTYPE = "handlertype";
	protected static final String BEC_SCHEDULE_STATISTICS_MOMENT = "bec.schedule.statisticsmoment";

	protected Date getOldestTime() {
		return WfUtils.now();
	}

	protected static String getQuerySQLForOldestTime() {
		return "";
	}

	protected static String getQuerySQLForAnyTypes() {
		return "";
	}

	/**
	 * A new formatter is built on every call because SimpleDateFormat keeps mutable state and
	 * isn't thread-safe; it renders a four-digit year followed by a two-digit month.
	 */
	public static SimpleDateFormat getYearsDateFormatToMonth() {
		return new SimpleDateFormat("yyyyMM");
	}

	protected void showForm(String schemaId, JSONObject parameter, IFormView view, IFormView appPageView) {
	}
}
