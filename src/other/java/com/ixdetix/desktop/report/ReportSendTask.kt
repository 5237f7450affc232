/*
 * Sends the wrapped ProblemReport through ReportClient when invoked, passing back the Boolean that
 * ReportClient.send returns.
 */
package com.ixdetix.desktop.report

import com.ixdetix.license.ProblemReport
import com.ixdetix.license.ReportClient

internal class ReportSendTask(
    private val report: ProblemReport,
) {
    operator fun invoke(): Boolean = ReportClient.send(report)
}
