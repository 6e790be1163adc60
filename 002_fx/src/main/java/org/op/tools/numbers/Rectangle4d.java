package org.op.tools.numbers;

/** A mutable rectangle of doubles (e.g. a crop rectangle in fractions 0..1). */
public class Rectangle4d{

	public double x, y, w, h;

	public Rectangle4d(){
	}

	public Rectangle4d(final double x, final double y, final double w, final double h){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public Rectangle4d(final Rectangle4d r){
		this(r.x, r.y, r.w, r.h);
	}

}
