/*
 * Stand-in for the maker's widgets library, which can't be had: a text field for a decimal number
 * in plain notation with "." and no grouping, so that its text can go into SQL as it is.
 */
package org.weldero.widgets.numberfields;

import java.math.BigDecimal;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DoubleField extends JTextField {

	private static final long serialVersionUID = 1L;
	private static final String NUMBER = "-?\\d*\\.?\\d*";

	public DoubleField() {
		((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				String old = fb.getDocument().getText(0, fb.getDocument().getLength());
				String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
				if (result.matches(NUMBER)) {
					super.replace(fb, offset, length, text, attrs);
				}
			}
		});
	}

	/** Shows the value in plain notation; null clears the field. */
	public void setValue(Double value) {
		setText(value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
	}
}
