/*
 * Turns an ImageView into a tappable image map. It loads the background from the cached file named
 * by the workflow value's attachment and parses named polygon regions from the value string. When
 * a touch is released, it maps the point into image coordinates and acts on the first region that
 * contains it. A hit records the region name as last_imagemap_clicked in formula memory, shows a
 * debug message and runs the value formulas.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanveria.unity.geometry.Point;
import com.lanveria.unity.geometry.Polygon;
import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.HashMap;
import java.util.Map;

public class ImageMapBinder  {
	/**
	 * Maps each region name to its polygon and is rebuilt by every bind. HashMap iteration order
	 * is unspecified, so when regions overlap, any one of them may be the hit.
	 */
	private HashMap<String, Polygon> regions;

	public void bind(final WorkflowValue workflowValue, final ImageView imageView, final JobStepActivity activity)  {
		// Load image
		try {
			// Any failure while loading the image is swallowed, leaving the view without that
			// bitmap.
			if(workflowValue.attachmentName != null && !workflowValue.attachmentName.equals("")) {
				CachedFile cf = CachedFileStore.findCachedFile(activity, workflowValue.attachmentName);
				if (cf != null)
					imageView.setImageBitmap(BitmapFactory.decodeFile(cf.localPath));
			}
		} catch (Exception e) {
		}

		// Add touch listener
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int clickedIndex = event.getActionIndex();
					float[] rawPoints = { event.getX(clickedIndex), event.getY(clickedIndex) };
					Matrix touchMatrix = new Matrix();

					// Inverting the image matrix and adding the scroll offset undoes the view's
					// scaling and position. For example, with the image drawn at 2x and no scroll,
					// a tap at view point (200,100) maps to (100,50).
					imageView.getImageMatrix().invert(touchMatrix);
					touchMatrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
					touchMatrix.mapPoints(rawPoints);

					// Check if this point is in any of the regions
					for (Map.Entry<String, Polygon> entry : regions.entrySet()) {
						String key = entry.getKey();
						Polygon poly = entry.getValue();
						if (poly.contains(new Point(rawPoints[0], rawPoints[1]))) {
							activity.getMemoryFragment().registerStep("last_imagemap_clicked", FormulaValue.fromString(key));
							activity.showFormulaDebug("Clicked on " + key);
							// Do whatever we need to do onClick
							JobFormulas.runValueFormulas(activity, workflowValue);
							break;
						}
					}
				}
				return true;
			}
		});

		// Deserialise storage value into regions
		try {
			final String regionDefinition = workflowValue.value;
			// The format is name:x1,y1,x2,y2,... with regions separated by "|". For example,
			// "door:0,0,10,0,10,10" gives a triangle named door. A region with an odd number of
			// coordinates is skipped, and any parse error stops the loop while keeping the regions
			// already added.
			String[] regionStrings = regionDefinition.split("\\|");
			regions = new HashMap<>();
			for (int i = 0; i < regionStrings.length; i++) {
				String[] regionString = regionStrings[i].split(":");
				String regionName = regionString[0];
				String[] coords = regionString[1].split(",");
				Polygon.PolygonBuilder polygonBuilder = new Polygon.PolygonBuilder();
				if (coords.length % 2 == 0) {
					// Number is even
					for (int j = 0; j < coords.length; j += 2) {
						int x = Integer.parseInt(coords[j]);
						int y = Integer.parseInt(coords[j + 1]);
						polygonBuilder.addPoint(new Point(x, y));
					}
					Polygon poly = polygonBuilder.build();
					regions.put(regionName, poly);
				}
			}
		} catch (Exception e) {
		}
	}

}
