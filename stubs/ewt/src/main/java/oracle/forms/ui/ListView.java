// Stand-in for the Oracle Forms list view, written only from what this project's AutomatableListView and
// its header, row and cell automatables read and call (not from Oracle's code): a header row and rows of
// one height inside a one-pixel border, with no scrolling; pressing a row selects it.
package oracle.forms.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ListView extends Component
{
	private final DataSource mDataSource;
	private final HeaderDataSource mHeaderDataSource;
	private final boolean mHeaderVisible = true;
	private final int mRowHeight = 18;
	private final int mRowWidth;
	private final int[] columnWidths;
	private int selectedRow = -1;

	public ListView(Object[] headers, int[] columnWidths, Object[][] rows)
	{
		mHeaderDataSource = new HeaderDataSource(headers);
		mDataSource = new DataSource(rows);
		this.columnWidths = columnWidths;
		int rowWidth = 0;
		for (int width : columnWidths)
			rowWidth += width;
		mRowWidth = rowWidth;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public int getRowCount()
	{
		return mDataSource.rows.length;
	}

	public int getColumnCount()
	{
		return columnWidths.length;
	}

	public int getActualColumnWidth(int column)
	{
		return columnWidths[column];
	}

	public Object getCellData(int column, int row)
	{
		return mDataSource.rows[row][column];
	}

	public Object getHeaderData(int column)
	{
		return mHeaderDataSource.headers[column];
	}

	public int getSelectedRow()
	{
		return selectedRow;
	}

	public void setSelectedRow(int row)
	{
		selectedRow = row;
		repaint();
	}

	public Point getCanvasOrigin()
	{
		return new Point(0, 0);
	}

	/** The header sits in the top inset. */
	public Insets getScrollInsets()
	{
		return new Insets(mHeaderVisible ? mRowHeight : 0, 0, 0, 0);
	}

	public Rectangle getInnerBounds()
	{
		return new Rectangle(1, 1, getWidth() - 2, getHeight() - 2);
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		int y = e.getY() - getInnerBounds().y - getCanvasOrigin().y - getScrollInsets().top;
		if (e.getID() == MouseEvent.MOUSE_PRESSED && y >= 0 && y / mRowHeight < getRowCount())
			setSelectedRow(y / mRowHeight);
		super.processMouseEvent(e);
	}

	@Override
	public void paint(Graphics g)
	{
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		if (selectedRow >= 0)
		{
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(1, 1 + mRowHeight * (selectedRow + 1), mRowWidth, mRowHeight);
			g.setColor(Color.BLACK);
		}
		for (int row = -1, y = 1 + mRowHeight - 5; row < getRowCount(); row++, y += mRowHeight)
			for (int column = 0, x = 5; column < getColumnCount(); x += columnWidths[column++])
				g.drawString(String.valueOf(row < 0 ? getHeaderData(column) : getCellData(column, row)), x, y);
	}

	static class DataSource
	{
		private final Object[][] rows;

		DataSource(Object[][] rows)
		{
			this.rows = rows;
		}

		void setData(int column, int row, Object data)
		{
			rows[row][column] = data;
		}
	}

	static class HeaderDataSource
	{
		private final Object[] headers;

		HeaderDataSource(Object[] headers)
		{
			this.headers = headers;
		}

		void setData(int column, Object data)
		{
			headers[column] = data;
		}
	}
}
