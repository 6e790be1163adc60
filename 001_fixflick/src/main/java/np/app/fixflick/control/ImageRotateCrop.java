/*
 * Lets the user set a crop rectangle over a picture scaled to fit a 520x380 box inside a 7-pixel
 * margin. Mouse drags become screen-pixel deltas since the last event. The corner buttons and the
 * rectangle's edges or inside pass these deltas to the ImageRotateCropCalculator, which changes
 * the rectangle read from the JpRotate target. setCropRect then clamps the rectangle, writes it
 * back to the target and lays out the rectangle and the four handles. In square mode the
 * rectangle's inside only moves it, and corner drags are adjusted by the calculator.
 */
package np.app.fixflick.control;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JpRotate;

/**
 * A picture with a crop rectangle on it: the corner buttons and the edges resize it, dragging inside
 * moves it. The rectangle (fractions 0..1 of the picture, at least {@link #MIN_SIZE}) is kept in the
 * crop target.
 */
public class ImageRotateCrop extends Pane
{
	static final double MIN_SIZE = 0.15;
	static final double BOX_WIDTH = 520, BOX_HEIGHT = 380;
	private static final double MARGIN = 7, EDGE = 6;
	/**
	 * Drag modes; each also indexes CURSORS.
	 */
	static final int MOVE = 0, LEFT = 1, RIGHT = 2, TOP = 3, BOTTOM = 4;
	private static final Cursor[] CURSORS = { Cursor.MOVE, Cursor.H_RESIZE, Cursor.H_RESIZE, Cursor.V_RESIZE, Cursor.V_RESIZE };

	public final Button fxBtnCropTL = new Button(), fxBtnCropTR = new Button(), fxBtnCropBR = new Button(), fxBtnCropBL = new Button();

	private final ImageView view = new ImageView();
	private final Rectangle rect = new Rectangle();
	private final ImageRotateCropCalculator calculator = new ImageRotateCropCalculator(this);
	private JpRotate cropTarget;
	private boolean squareCrop = false;
	private double lastX, lastY;
	/**
	 * Chosen on press and kept for the whole drag, so crossing an edge during the drag does not
	 * change the mode.
	 */
	private int rectMode = MOVE;

	public ImageRotateCrop()
	{
		setPrefSize(BOX_WIDTH + 2 * MARGIN, BOX_HEIGHT + 2 * MARGIN);
		setMinSize(BOX_WIDTH + 2 * MARGIN, BOX_HEIGHT + 2 * MARGIN);
		rect.setFill(Color.TRANSPARENT);
		rect.getStyleClass().add("crop-rect");
		getChildren().addAll(view, rect);
		Button[] corners = { fxBtnCropTL, fxBtnCropTR, fxBtnCropBR, fxBtnCropBL };
		Cursor[] cursors = { Cursor.NW_RESIZE, Cursor.NE_RESIZE, Cursor.SE_RESIZE, Cursor.SW_RESIZE };
		for (int i = 0; i < corners.length; i++)
		{
			final Button b = corners[i];
			b.getStyleClass().add("crop-handle");
			b.setCursor(cursors[i]);
			b.setFocusTraversable(false);
			b.setOnMousePressed(e -> startDrag(e));
			b.setOnMouseDragged(e -> dragCorner(b, dragX(e), dragY(e)));
			getChildren().add(b);
		}
		rect.setOnMouseMoved(e -> rect.setCursor(CURSORS[edgeAt(e)]));
		rect.setOnMousePressed(e -> {
			rectMode = edgeAt(e);
			startDrag(e);
		});
		rect.setOnMouseDragged(e -> dragRect(rectMode, dragX(e), dragY(e)));
	}

	private void startDrag(MouseEvent e)
	{
		lastX = e.getScreenX();
		lastY = e.getScreenY();
	}

	private double dragX(MouseEvent e)
	{
		// Screen coordinates are used because the handles and the rectangle move during the drag,
		// which would shift coordinates local to them.
		double d = e.getScreenX() - lastX;
		lastX = e.getScreenX();
		return d;
	}

	private double dragY(MouseEvent e)
	{
		double d = e.getScreenY() - lastY;
		lastY = e.getScreenY();
		return d;
	}

	private int edgeAt(MouseEvent e)
	{
		double x = e.getX() - rect.getX(), y = e.getY() - rect.getY();
		// In square mode every point of the rectangle gives MOVE, so only the corners resize it.
		if (squareCrop)
			return MOVE;
		// Left and right are tested before top and bottom, so a corner zone counts as a side; e.g.
		// x=3, y=2 within the rectangle gives LEFT.
		return x < EDGE ? LEFT : x > rect.getWidth() - EDGE ? RIGHT : y < EDGE ? TOP : y > rect.getHeight() - EDGE ? BOTTOM : MOVE;
	}

	/**
	 * Moves a corner by the distance dragged (pixels of the view); the opposite corner stays.
	 */
	void dragCorner(Button corner, double dx, double dy)
	{
		// Without a picture the view is 0 wide and the drag is ignored.
		if (getViewWidth() <= 0)
			return;
		// old keeps the rectangle from before the drag; its right and bottom edges go to the
		// square adjustment.
		Rectangle4d old = cropTarget.getCropRect(), r = cropTarget.getCropRect();
		if (corner == fxBtnCropTL || corner == fxBtnCropBL)
			calculator.moveLeftEdge(dx, r);
		else
			calculator.resizeWidth(dx, r);
		if (corner == fxBtnCropTL || corner == fxBtnCropTR)
			calculator.moveTopEdge(dy, r);
		else
			calculator.resizeHeight(dy, r);
		if (squareCrop)
			calculator.adjustCropCorner(corner, r, old.x + old.w, old.y + old.h, old);
		setCropRect(r);
	}

	/**
	 * Moves an edge (mode LEFT..BOTTOM) or the whole rectangle (MOVE) by the distance dragged.
	 */
	void dragRect(int mode, double dx, double dy)
	{
		if (getViewWidth() <= 0)
			return;
		Rectangle4d r = cropTarget.getCropRect();
		if (mode == LEFT)
			calculator.moveLeftEdge(dx, r);
		else if (mode == RIGHT)
			calculator.resizeWidth(dx, r);
		else if (mode == TOP)
			calculator.moveTopEdge(dy, r);
		else if (mode == BOTTOM)
			calculator.resizeHeight(dy, r);
		else
			calculator.translateRect(dx, dy, r);
		setCropRect(r);
	}

	/**
	 * Sets the rectangle, limited to the picture and to the minimum size.
	 */
	void setCropRect(Rectangle4d r)
	{
		// x and y are limited first so that a MIN_SIZE box still fits, then w and h to the space
		// left; e.g. x=0.9, w=0.3 gives x=0.85, w=0.15.
		r.x = Math.max(0, Math.min(1 - MIN_SIZE, r.x));
		r.y = Math.max(0, Math.min(1 - MIN_SIZE, r.y));
		r.w = Math.max(MIN_SIZE, Math.min(1 - r.x, r.w));
		r.h = Math.max(MIN_SIZE, Math.min(1 - r.y, r.h));
		cropTarget.setCropRect(r);
		layoutCrop();
	}

	void resetCrop()
	{
		setCropRect(new Rectangle4d(0, 0, 1, 1));
	}

	private void layoutCrop()
	{
		if (cropTarget == null)
			return;
		Rectangle4d r = cropTarget.getCropRect();
		// Fractions become layout pixels from the view's position; e.g. a view 400 wide at x=67
		// with r.x=0.25 puts the left edge at 167.
		double x0 = view.getLayoutX() + r.x * getViewWidth(), y0 = view.getLayoutY() + r.y * getViewHeight();
		double x1 = x0 + r.w * getViewWidth(), y1 = y0 + r.h * getViewHeight();
		rect.setX(x0);
		rect.setY(y0);
		rect.setWidth(x1 - x0);
		rect.setHeight(y1 - y0);
		// Each handle's top-left sits MARGIN up and to the left of its corner.
		fxBtnCropTL.relocate(x0 - MARGIN, y0 - MARGIN);
		fxBtnCropTR.relocate(x1 - MARGIN, y0 - MARGIN);
		fxBtnCropBR.relocate(x1 - MARGIN, y1 - MARGIN);
		fxBtnCropBL.relocate(x0 - MARGIN, y1 - MARGIN);
	}

	/**
	 * Shows the picture as large as it fits, centred.
	 */
	public void setImage(Image img)
	{
		// E.g. a 1920x1080 picture gives s=min(520/1920, 380/1080)=0.2708, is shown at 520x292.5
		// and is placed at x=7, y=7+(380-292.5)/2=50.75.
		double s = img == null ? 0 : Math.min(BOX_WIDTH / img.getWidth(), BOX_HEIGHT / img.getHeight());
		view.setImage(img);
		view.setFitWidth(img == null ? 0 : img.getWidth() * s);
		view.setFitHeight(img == null ? 0 : img.getHeight() * s);
		// Relies on the fit sizes set just above, read through getViewWidth and getViewHeight.
		view.relocate(MARGIN + (BOX_WIDTH - getViewWidth()) / 2, MARGIN + (BOX_HEIGHT - getViewHeight()) / 2);
		layoutCrop();
	}

	public JpRotate getCropTarget()
	{
		return cropTarget;
	}

	public void setCropTarget(JpRotate target)
	{
		cropTarget = target;
		layoutCrop();
	}

	public boolean isSquareCrop()
	{
		return squareCrop;
	}

	/**
	 * Square crop: width and height (fractions) stay equal; switching it on makes the rectangle so.
	 */
	public void setSquareCrop(boolean square)
	{
		squareCrop = square;
		if (square && cropTarget != null)
		{
			Rectangle4d r = cropTarget.getCropRect();
			// E.g. w=0.6, h=0.4 both become 0.4; the sides are equal as fractions, so on a 16:9
			// picture the box is 16:9 in pixels.
			r.w = r.h = Math.min(r.w, r.h);
			setCropRect(r);
		}
	}

	public double getViewWidth()
	{
		return view.getFitWidth();
	}

	public double getViewHeight()
	{
		return view.getFitHeight();
	}
}
