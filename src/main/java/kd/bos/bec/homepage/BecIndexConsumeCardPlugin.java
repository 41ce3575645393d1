/*
 * Home page panel plugin for consumption statistics: before data binding it runs refreshData,
 * which does nothing here, and click, getEventCountFromSql and getCount do nothing or return zero
 * or an empty map.
 */
package kd.bos.bec.homepage;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Map;

/**
 * 消费统计面板
 */
@Deprecated
public class BecIndexConsumeCardPlugin extends AbstractBecIndexPlugin {

	public void initialize() {
	}

	@Override
	public void beforeBindData(EventObject e) {
		refreshData();
	}

	@Override
	public void click(EventObject evt) {
	}

	protected void refreshData() {
	}

	protected Long getEventCountFromSql(String sql) {
		return 0L;
	}

	/**
	 * Being static, this hides the parent's identical yyyyMM formatter method rather than
	 * overriding it.
	 */
	public static SimpleDateFormat getYearsDateFormatToMonth() {
		return new SimpleDateFormat("yyyyMM");
	}

	public Map<String, Integer> getCount() {
		return Maps.newHashMap();
	}
}
