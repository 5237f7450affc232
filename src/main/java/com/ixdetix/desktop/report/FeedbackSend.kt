package com.ixdetix.desktop.report

import com.ixdetix.license.ProblemReport
import com.ixdetix.license.ReportClient

/** Send [report]; returns whether it was sent. */
fun sendFeedback(report: ProblemReport): Boolean = ReportClient.send(report)
