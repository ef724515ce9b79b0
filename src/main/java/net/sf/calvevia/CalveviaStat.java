/*
 * Keeps process-wide counters for connection, pool, monitor and SQL activity and hands them out as
 * a code-to-value map. A static block registers each counter code with a display label; that gives
 * getFields its fixed order and getChineseName its lookup. getStat reads every counter into a
 * fresh HashMap under the same codes and adds the time elapsed since startTime. The counters are
 * protected statics, so package code such as MonitorThread increments them directly. The
 * registered codes and getStat's keys are kept in step by hand, so a new counter needs a field, an
 * addName call and a map.put.
 */
package net.sf.calvevia;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CalveviaStat {
    /**
     * Codes in registration order; getFields copies this list, so the order of the addName calls
     * is the order callers see.
     */
    private static ArrayList<String> fields = new ArrayList<String>();
    private static HashMap<String,String> chineseNames = new HashMap<String,String>();
    /**
     * Appends the code to the ordered list and maps it to its label; a repeated code would appear
     * twice in the list while its label is overwritten.
     */
    private static void addName(String code, String name) {
        fields.add(code);
        chineseNames.put(code, name);
    }
    static {
        // Runs once at class load, after the two collections above are initialised; static
        // initialisers run in textual order, so moving this block above their declarations would
        // make addName hit null.
        addName("create_db_instance", "创建DB实例");
        addName("remove_db_instance", "移除DB实例");
        addName("create_connection", "创建连接");
        addName("create_connection_error", "创建连接错误");
        addName("close_connection", "关闭连接");
        addName("close_connection_error", "连接关闭错误");
        addName("fetch_connection_pool", "从连接池读取");
        addName("return_connection_pool", "退回连接池");
        addName("release_connection_error", "释放连接出错");
        addName("force_release_instance", "强制释放DB实例");
        addName("force_release_connection", "强制释放连接");
        addName("force_release_commit", "强制释放时的事务提交次数");
        addName("force_release_closekeep", "强制释放时的取消连接保持次数");
        addName("force_release_error", "强制释放DB实例的报错");
        addName("monitor_run_times", "监控线程运行次数");
        addName("monitor_scan_times", "监控线程scan次数");
        addName("monitor_scan_error", "监控线程scan错误次数");
        addName("monitor_sleep_error", "监控线程sleep错误");
        addName("connection_keepalive", "保持连接次数");
        addName("connection_keepalive_error", "保持连接错误次数");

        addName("sql_all_query", "执行查询总计");
        addName("sql_all_execute", "执行更新总计");

        addName("sql_get_one", "获取单行单列的次数");
        addName("sql_get_row", "获取单行的次数");
        addName("sql_get_all", "获取多行的次数");

        addName("sql_stream_query", "流式查询次数");
        addName("stream_rs_create", "流式查询结果集创建次数");
        addName("stream_rs_close", "流式查询结果集释放次数");

        addName("sql_run_insert", "执行插入SQL的次数");
        addName("sql_run_update", "执行更新SQL的次数");
        addName("sql_run_delete", "执行删除SQL的次数");

        addName("sql_start_transaction", "开启事务");
        addName("sql_commit", "事务提交");
        addName("sql_rollback", "事务回滚");

        addName("sql_commit_but_noconn", "事务提交但无连接");
        addName("sql_rollback_but_noconn", "事务回滚但无连接");
        addName("sql_commit_again", "事务二次提交");
        addName("sql_rollback_again", "事务二次回滚");


        addName("sql_start_keepconn", "开启连接保持");
        addName("sql_stop_keepconn", "结束连接保持");

        // offset_time has no counter field; getStat computes it from startTime.
        addName("offset_time", "运行时间(ms)");
    }
    public static String[] getFields() {
        // Returns a new array on each call, so callers cannot alter the registered list.
        return fields.toArray(new String[0]);
    }
    public static String getChineseName(String field) {
        // Returns null for a code that was never registered.
        return chineseNames.get(field);
    }
    /**
     * 统计开始时间
     */
    protected static Date         startTime               = new Date();

    /**
     * AtomicLong lets concurrent callers increment these counters without a lock; getStat reads
     * each one with get().
     */
    protected static AtomicLong create_db_instance = new AtomicLong(0);
    protected static AtomicLong remove_db_instance = new AtomicLong(0);
    protected static AtomicLong create_connection = new AtomicLong(0);
    protected static AtomicLong create_connection_error = new AtomicLong(0);
    protected static AtomicLong close_connection = new AtomicLong(0);
    protected static AtomicLong close_connection_error = new AtomicLong(0);
    protected static AtomicLong fetch_connection_pool = new AtomicLong(0);
    protected static AtomicLong return_connection_pool = new AtomicLong(0);
    protected static AtomicLong release_connection_error = new AtomicLong(0);

    protected static AtomicLong force_release_instance = new AtomicLong(0);
    protected static AtomicLong force_release_connection = new AtomicLong(0);
    protected static AtomicLong force_release_commit = new AtomicLong(0);
    protected static AtomicLong force_release_closekeep = new AtomicLong(0);
    protected static AtomicLong force_release_error = new AtomicLong(0);

    /**
     * These are plain volatile longs rather than AtomicLong; MonitorThread updates the monitor
     * counters with +=, and volatile only makes each written value visible to getStat.
     */
    protected static volatile long monitor_run_times = 0;
    protected static volatile long monitor_scan_times = 0;
    protected static volatile long monitor_scan_error = 0;
    protected static volatile long monitor_sleep_error = 0;
    protected static volatile long connection_keepalive = 0;
    protected static volatile long connection_keepalive_error = 0;

    protected static AtomicLong sql_all_query = new AtomicLong(0);
    protected static AtomicLong sql_all_execute = new AtomicLong(0);

    protected static AtomicLong sql_get_one = new AtomicLong(0);
    protected static AtomicLong sql_get_row = new AtomicLong(0);
    protected static AtomicLong sql_get_all = new AtomicLong(0);

    protected static AtomicLong sql_stream_query = new AtomicLong(0);
    protected static AtomicLong stream_rs_create = new AtomicLong(0);
    protected static AtomicLong stream_rs_close = new AtomicLong(0);

    protected static AtomicLong sql_run_insert = new AtomicLong(0);
    protected static AtomicLong sql_run_update = new AtomicLong(0);
    protected static AtomicLong sql_run_delete = new AtomicLong(0);

    protected static AtomicLong sql_start_transaction = new AtomicLong(0);
    protected static AtomicLong sql_commit = new AtomicLong(0);
    protected static AtomicLong sql_rollback = new AtomicLong(0);

    protected static AtomicLong sql_commit_but_noconn = new AtomicLong(0);
    protected static AtomicLong sql_rollback_but_noconn = new AtomicLong(0);
    protected static AtomicLong sql_commit_again = new AtomicLong(0);
    protected static AtomicLong sql_rollback_again = new AtomicLong(0);

    protected static AtomicLong sql_start_keepconn = new AtomicLong(0);
    protected static AtomicLong sql_stop_keepconn = new AtomicLong(0);


    /**
     * Each counter is read separately, so values taken while other threads are running may come
     * from slightly different moments; the HashMap has no key order, so use getFields for display
     * order.
     */
    public static Map<String,Long> getStat() {
        Map<String,Long> map = new HashMap<String,Long>();

        map.put("create_db_instance", create_db_instance.get());
        map.put("remove_db_instance", remove_db_instance.get());
        map.put("create_connection", create_connection.get());
        map.put("create_connection_error", create_connection_error.get());
        map.put("close_connection", close_connection.get());
        map.put("close_connection_error", close_connection_error.get());
        map.put("fetch_connection_pool", fetch_connection_pool.get());
        map.put("return_connection_pool", return_connection_pool.get());
        map.put("release_connection_error", release_connection_error.get());

        map.put("force_release_instance", force_release_instance.get());
        map.put("force_release_connection", force_release_connection.get());
        map.put("force_release_commit", force_release_commit.get());
        map.put("force_release_closekeep", force_release_closekeep.get());
        map.put("force_release_error", force_release_error.get());

        // The volatile longs have no get() and are autoboxed to Long directly.
        map.put("monitor_run_times", monitor_run_times);
        map.put("monitor_scan_times", monitor_scan_times);
        map.put("monitor_scan_error", monitor_scan_error);
        map.put("monitor_sleep_error", monitor_sleep_error);
        map.put("connection_keepalive", connection_keepalive);
        map.put("connection_keepalive_error", connection_keepalive_error);

        map.put("sql_all_query", sql_all_query.get());
        map.put("sql_all_execute", sql_all_execute.get());

        map.put("sql_get_one", sql_get_one.get());
        map.put("sql_get_row", sql_get_row.get());
        map.put("sql_get_all", sql_get_all.get());

        map.put("sql_stream_query", sql_stream_query.get());
        map.put("stream_rs_create", stream_rs_create.get());
        map.put("stream_rs_close", stream_rs_close.get());

        map.put("sql_run_insert", sql_run_insert.get());
        map.put("sql_run_update", sql_run_update.get());
        map.put("sql_run_delete", sql_run_delete.get());

        map.put("sql_start_transaction", sql_start_transaction.get());
        map.put("sql_commit", sql_commit.get());
        map.put("sql_rollback", sql_rollback.get());

        map.put("sql_commit_but_noconn", sql_commit_but_noconn.get());
        map.put("sql_rollback_but_noconn", sql_rollback_but_noconn.get());
        map.put("sql_commit_again", sql_commit_again.get());
        map.put("sql_rollback_again", sql_rollback_again.get());

        map.put("sql_start_keepconn", sql_start_keepconn.get());
        map.put("sql_stop_keepconn", sql_stop_keepconn.get());

        // Milliseconds since startTime; for example, a startTime of 1,000 ms and a current time of
        // 61,000 ms give 60,000.
        map.put("offset_time", (new Date()).getTime() - startTime.getTime());
        return map;
    }

}
