package ru.draletra.termopress3;

import android.content.Context;

import java.util.ArrayList;

/**
 * The same temperature graph for the coefficient tuning screen, drawn from OfficeKFC's telemetry.
 */
public class InteractiveLineGraphViewKFC extends InteractiveLineGraphView {
	public InteractiveLineGraphViewKFC(Context context) {
		super(context);
	}

	@Override
	protected ArrayList<Float> getTelemetry() {
		return OfficeKFC.telemetry;
	}
}
