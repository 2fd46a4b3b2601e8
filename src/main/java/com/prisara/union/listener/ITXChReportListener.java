/*
 * Single callback carrying an index, a report flag and extra data.
 */
package com.prisara.union.listener;

import java.util.Map;

/**
 * 渠道上报开关请求结果回调
 */
public interface ITXChReportListener {
    void onReportResult(String useIndex, boolean isReport, Map<String, Object> map);
}
