package app.handoff.report;

import java.util.Optional;

/**
 * <上报源>
 *
 */
public interface ReportSource {
    /**
     * <转成上报字符串>
     *
     * @return 上报字符串
     */
    Optional<String> toBdReportStr();
}
