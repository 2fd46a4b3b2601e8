/*
 * Holds report config rows; rows starts empty and has no setter. Each ReportConfig carries
 * use_index, callback_index and ratio as strings, with getters only.
 */
package com.bg.sdk.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道上报配置 (/v2/report/config 的 data)
 */
public class BGReportConfig {

    private List<ReportConfig> rows = new ArrayList<>();

    public List<ReportConfig> getRows() {
        return rows;
    }

    public static class ReportConfig {
        private String use_index;
        private String callback_index;
        private String ratio;

        public String getUse_index() {
            return use_index;
        }

        public String getCallback_index() {
            return callback_index;
        }

        public String getRatio() {
            return ratio;
        }
    }
}
