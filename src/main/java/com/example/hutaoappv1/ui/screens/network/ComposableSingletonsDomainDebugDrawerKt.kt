package com.example.hutaoappv1.ui.screens.network

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.network.domain.DomainDebugController

/**
 * These lambdas are created once and reused, so the drawer's buttons receive the same content
 * instances on every recomposition. Each label is a RowScope lambda because Button and
 * OutlinedButton lay out their content in a Row. The actionButtons lambda calls
 * DomainDebugController directly from each click, so every press acts on that one shared
 * controller, with no per-screen state.
 */
internal object ComposableSingletonsDomainDebugDrawerKt {

	// Label of the probe button in actionButtons.
	val probeAllLabel: @Composable ((RowScope.() -> Unit)) = {
		Text(
			"全量探测",
			fontSize = 12.sp
		)
	}


	// Label of the simulate-down button in actionButtons.
	val simulateDownLabel: @Composable ((RowScope.() -> Unit)) = {
		Text(
			"模拟全挂",
			fontSize = 12.sp
		)
	}


	// Label of the clear-simulated button in actionButtons.
	val clearSimulatedLabel: @Composable ((RowScope.() -> Unit)) = {
		Text(
			"清除模拟",
			fontSize = 12.sp
		)
	}


	// Label of the clear-backup button in actionButtons.
	val clearBackupLabel: @Composable ((RowScope.() -> Unit)) = {
		Text(
			"清空备用",
			fontSize = 12.sp
		)
	}


	// Label of the force-fetch button in actionButtons.
	val forceFetchLabel: @Composable ((RowScope.() -> Unit)) = {
		Text(
			"强制保底",
			fontSize = 12.sp
		)
	}


	// Content of the debug drawer's FlowRow of action buttons.
	@OptIn(ExperimentalLayoutApi::class)
	val actionButtons: @Composable ((FlowRowScope.() -> Unit)) = {
		Button(
			onClick = {
				DomainDebugController.probeNow()
			},
			content = probeAllLabel
		)

		Button(
			onClick = {
				DomainDebugController.simulateAllBuiltinDown()
			},
			content = simulateDownLabel
		)

		OutlinedButton(
			onClick = {
				DomainDebugController.clearSimulated()
			},
			content = clearSimulatedLabel
		)

		OutlinedButton(
			onClick = {
				DomainDebugController.clearBackupAndReset()
			},
			content = clearBackupLabel
		)

		OutlinedButton(
			onClick = {
				DomainDebugController.forceFetchBackup()
			},
			content = forceFetchLabel
		)
	}
}
