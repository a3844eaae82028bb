/*
 * Draws a pie menu around a centre point: an optional source dot, an inner ring with one wedge per
 * added entry, an outer ring for the children of the last inner wedge tapped, a centre circle, and
 * a header box above the outermost ring shown. Touches are judged only on release, by distance
 * from the centre to pick the band and by angle to pick the wedge, and each release redraws the
 * view. Entries supply their own label, icon resource and children, and are run through
 * menuActiviated.
 */
package com.welridor.taxitrackcab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie menu: a header, a centre circle and a ring of wedges around the centre location. A
 * wedge with children opens an outer ring of them; one without runs its entry.
 */
public class RadialMenuWidget extends View {

	public interface RadialMenuEntry {
		String getName();

		String getLabel();

		int getIcon();

		List<RadialMenuEntry> getChildren();

		void menuActiviated();
	}

	private final List<RadialMenuEntry> menuEntries = new ArrayList<RadialMenuEntry>();
	private List<RadialMenuEntry> outerEntries = null;
	private RadialMenuEntry centerCircle = null;

	/**
	 * Radii are laid out outwards in dp scaled to pixels; at density 1 they are 30, 34, 94, 98 and
	 * 148, leaving 4 px gaps where a touch picks nothing.
	 */
	private final float scale = getResources().getDisplayMetrics().density;
	private final float centerRadius = 30 * scale;
	private final float innerRadius = centerRadius + 4 * scale;
	private final float innerRingRadius = innerRadius + 60 * scale;
	private final float outerRadius = innerRingRadius + 4 * scale;
	private final float outerRingRadius = outerRadius + 50 * scale;

	private int xPosition = 0, yPosition = 0;
	private int xSource = 0, ySource = 0;
	private boolean showSource = false;
	private long animationSpeed = 0;
	private int minIconSize = 15, maxIconSize = 30;
	private int textSize = 10;
	private int textColor = 0xFF000000, textAlpha = 255;
	private int outlineColor = 0xFF000000, outlineAlpha = 255;
	private int innerRingColor = 0xFFFFFF, innerRingAlpha = 180;
	private int outerRingColor = 0xFFFFFF, outerRingAlpha = 180;
	private String headerString = null;
	private int headerTextSize = 14;

	public RadialMenuWidget(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (showSource) {
			paint.setColor(outlineColor);
			paint.setAlpha(outlineAlpha);
			canvas.drawCircle(xSource, ySource, 5 * scale, paint);
		}

		drawRing(canvas, paint, menuEntries, innerRadius, innerRingRadius, innerRingColor, innerRingAlpha);
		if (outerEntries != null) {
			drawRing(canvas, paint, outerEntries, outerRadius, outerRingRadius, outerRingColor, outerRingAlpha);
		}

		if (centerCircle != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(innerRingColor);
			paint.setAlpha(innerRingAlpha);
			canvas.drawCircle(xPosition, yPosition, centerRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(outlineColor);
			paint.setAlpha(outlineAlpha);
			canvas.drawCircle(xPosition, yPosition, centerRadius, paint);
			drawEntry(canvas, paint, centerCircle, xPosition, yPosition);
		}

		if (headerString != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(headerTextSize * scale);
			paint.setTextAlign(Paint.Align.CENTER);
			// The header box sits two text heights above the outer ring when it is open, otherwise
			// above the inner ring; it is 1.6 text heights tall with the baseline at 1.2.
			float top = yPosition - (outerEntries != null ? outerRingRadius : innerRingRadius) - headerTextSize * scale * 2;
			float halfWidth = paint.measureText(headerString) / 2 + 6 * scale;
			paint.setColor(innerRingColor);
			paint.setAlpha(innerRingAlpha);
			canvas.drawRect(xPosition - halfWidth, top, xPosition + halfWidth, top + headerTextSize * scale * 1.6f, paint);
			paint.setColor(textColor);
			paint.setAlpha(textAlpha);
			canvas.drawText(headerString, xPosition, top + headerTextSize * scale * 1.2f, paint);
		}
	}

	private void drawRing(Canvas canvas, Paint paint, List<RadialMenuEntry> entries, float from, float to, int color, int alpha) {
		if (entries.isEmpty()) {
			return;
		}
		float sweep = 360f / entries.size();
		RectF outer = new RectF(xPosition - to, yPosition - to, xPosition + to, yPosition + to);
		RectF inner = new RectF(xPosition - from, yPosition - from, xPosition + from, yPosition + from);
		for (int i = 0; i < entries.size(); i++) {
			// Wedge i is centred at -90 + i*sweep degrees, and Android angles grow clockwise from
			// the right, so wedge 0 is centred straight up; with four entries it spans -135 to
			// -45.
			float start = -90 - sweep / 2 + i * sweep;
			Path wedge = new Path();
			// The outer arc runs clockwise and the inner arc back counter-clockwise, so the two
			// arcs join into one closed wedge of the band.
			wedge.arcTo(outer, start, sweep);
			wedge.arcTo(inner, start + sweep, -sweep);
			wedge.close();

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			paint.setAlpha(alpha);
			canvas.drawPath(wedge, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(outlineColor);
			paint.setAlpha(outlineAlpha);
			canvas.drawPath(wedge, paint);

			double middle = Math.toRadians(start + sweep / 2);
			// Each entry is drawn at the mid-radius of its band, on the wedge's centre line.
			float radius = (from + to) / 2;
			drawEntry(canvas, paint, entries.get(i), (float) (xPosition + radius * Math.cos(middle)),
					(float) (yPosition + radius * Math.sin(middle)));
		}
	}

	private void drawEntry(Canvas canvas, Paint paint, RadialMenuEntry entry, float x, float y) {
		float textY = y;
		if (entry.getIcon() != 0) {
			Bitmap icon = BitmapFactory.decodeResource(getResources(), entry.getIcon());
			if (icon != null) {
				// An icon without a label uses the larger size; with a label the icon shrinks and
				// the label goes below it. For example, at density 2 with sizes 15 and 10, the
				// icon is 30 px and the label line is 35 px below the centre.
				int size = (int) ((entry.getLabel() == null ? maxIconSize : minIconSize) * scale);
				canvas.drawBitmap(Bitmap.createScaledBitmap(icon, size, size, true), x - size / 2, y - size / 2, null);
				textY = y + size / 2 + textSize * scale;
			}
		}
		if (entry.getLabel() != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setAlpha(textAlpha);
			paint.setTextSize(textSize * scale);
			paint.setTextAlign(Paint.Align.CENTER);
			// A third of the text size lowers the baseline so the label sits roughly centred on
			// textY.
			canvas.drawText(entry.getLabel(), x, textY + textSize * scale / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release counts; returning true for every event keeps the view receiving the
		// gesture through to ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			double dx = event.getX() - xPosition;
			double dy = event.getY() - yPosition;
			double distance = Math.sqrt(dx * dx + dy * dy);
			if (distance <= centerRadius) {
				if (centerCircle != null) {
					centerCircle.menuActiviated();
				}
			} else if (distance >= innerRadius && distance <= innerRingRadius && !menuEntries.isEmpty()) {
				RadialMenuEntry entry = menuEntries.get(wedgeAt(dx, dy, menuEntries.size()));
				// A wedge with children opens them as the outer ring, replacing any ring opened
				// before; a leaf closes the outer ring before it runs.
				if (entry.getChildren() != null) {
					outerEntries = entry.getChildren();
				} else {
					outerEntries = null;
					entry.menuActiviated();
				}
			} else if (outerEntries != null && distance >= outerRadius && distance <= outerRingRadius) {
				outerEntries.get(wedgeAt(dx, dy, outerEntries.size())).menuActiviated();
			}
			invalidate();
		}
		return true;
	}

	/** The wedge under a point; wedge 0 is centred straight above the centre. */
	private static int wedgeAt(double dx, double dy, int count) {
		float sweep = 360f / count;
		// Shifts the angle so that 0 is straight up and wedges start half a sweep earlier. With
		// four entries, a touch to the right gives 0 + 90 + 45 = 135, which is wedge 1, and one
		// straight above gives -90 + 90 + 45 = 45, which is wedge 0.
		double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90 + sweep / 2;
		// Folds negative remainders into the range 0 to 360.
		angle = ((angle % 360) + 360) % 360;
		// The modulo keeps the index below count if float rounding of the sweep pushes the
		// quotient up to count.
		return (int) (angle / sweep) % count;
	}

	public void setSourceLocation(int x, int y) {
		xSource = x;
		ySource = y;
	}

	public void setShowSourceLocation(boolean show) {
		showSource = show;
	}

	/** The menu opens at once; the speed is kept for callers that set it. */
	public void setAnimationSpeed(long speed) {
		animationSpeed = speed;
	}

	public void setIconSize(int minSize, int maxSize) {
		minIconSize = minSize;
		maxIconSize = maxSize;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public void setTextColor(int color, int alpha) {
		textColor = color;
		textAlpha = alpha;
	}

	public void setOutlineColor(int color, int alpha) {
		outlineColor = color;
		outlineAlpha = alpha;
	}

	public void setInnerRingColor(int color, int alpha) {
		innerRingColor = color;
		innerRingAlpha = alpha;
	}

	public void setOuterRingColor(int color, int alpha) {
		outerRingColor = color;
		outerRingAlpha = alpha;
	}

	public void setCenterCircle(RadialMenuEntry entry) {
		centerCircle = entry;
	}

	public void addMenuEntry(RadialMenuEntry entry) {
		menuEntries.add(entry);
	}

	public void setCenterLocation(int x, int y) {
		xPosition = x;
		yPosition = y;
	}

	public void setHeader(String header, int size) {
		headerString = header;
		headerTextSize = size;
	}
}
