/*
 * Draws a fixed-size label as a filled rectangle crossed by an X, and calls the listener's
 * onLabelHideClick when clicked. The mouse listener and paintComponent share the bg and color
 * fields: hovering switches them to white on red, leaving restores black on the constructor's
 * background, and each change triggers a repaint.
 */
package org.weldero.measures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class CrossLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	
	private Color bg;
	private Color color = Color.BLACK; 
		
	/**
	 * width and height fix both the preferred size and the painted area; listener may be null, in
	 * which case clicks do nothing.
	 */
	public CrossLabel(final ILabelListener listener, int width, int height, final Color color_bg){
		
		super();
		this.width = width;
		this.height = height;
		bg = color_bg;
		setBackground(color_bg);
		addMouseListener(new MouseListener(){
			@Override
			public void mouseClicked(MouseEvent e) {
				if (listener != null){
					listener.onLabelHideClick();
				}
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				color = Color.WHITE;
				bg = Color.RED;
				repaint();
			}
			@Override
			public void mouseExited(MouseEvent e) {
				color = Color.BLACK;
				// color_bg is captured as final so the original background can be restored after
				// the red hover state.
				bg = color_bg;
				repaint();
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}});
	}
	
	
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(this.width,this.height);
	}
	
	@Override
	public void paintComponent(Graphics g) {
		
		g.setColor(bg);
		g.fillRect(0, 0, this.width, this.height);
		
		g.setColor(color);
		// Both diagonals are inset by one pixel; for a 16x16 label they run from (1,1) to (14,14)
		// and from (14,1) to (1,14).
		g.drawLine(1, 1, width-2, height-2);
		g.drawLine(width-2, 1, 1, height-2);
	}
	
}
