/*
 * Background daemon loop that calls scan on every registered ConnectionPool and then sleeps for
 * the configured period, counting runs, scans and errors in CalveviaStat.
 */
package net.sf.calvevia;

class MonitorThread extends Thread {
    private long lastPrintErrorTime = 0;
    private long errorCount = 0;
    public MonitorThread() {
        setName("CalveviaMonitorThread");
        setDaemon(true);
    }
    public void run() {
        try {
            // A short initial pause; an interrupt here is ignored and the loop starts anyway.
            sleep(50);
        } catch(InterruptedException e) {
            
        }
        for(;;) {
            CalveviaStat.monitor_run_times += 1;
            try {
                for(String key : DSNPool.getKeys()) {
                    CalveviaStat.monitor_scan_times  += 1;
                    ConnectionPool cp = DSNPool.getConnectPool(key);
                    cp.scan();
                }
            } catch (Exception e) {
                CalveviaStat.monitor_scan_error += 1;
                errorCount += 1;
                // Prints at most once per second; errors in between are only counted and reported
                // with the next print.
                if ((System.currentTimeMillis() - lastPrintErrorTime) > 1000) {
                    if (errorCount > 0) {
                        System.err.println("calvevia - After the last print, occurred " + errorCount + " error.");
                    }
                    String msg = "calvevia - Monitor Thread exception: " + e;
                    if (e.getCause() != null) {
                        msg = msg + ", Cause: " + e.getCause(); 
                    }
                    System.err.println(msg);
                    lastPrintErrorTime = System.currentTimeMillis();
                    errorCount = 0;
                }
            }
            try {
                // The period is in seconds, so a setting of 5 gives a 5,000 ms sleep; a failed
                // sleep is counted and the loop continues.
                Thread.sleep(SystemConfig.getMonitorPeriod() * 1000);
            } catch(Exception e) {
                CalveviaStat.monitor_sleep_error += 1;
            }
        }
    }
}
