package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Images of nodes as PNG bytes. */
class ImageTest extends SwingSession {

	@Test
	void nodesAreCapturedAtTheirOwnSize() throws Exception {
		JButton button = component("pressButton");
		// The image size must equal the component size, read on the event dispatch thread.
		assertEquals(onEdt(button::getSize), size(proxy.captureNodeImage(node("//JButton"), null, null)));

		JTable table = component("table");
		Rectangle row = onEdt(() -> table.getCellRect(0, 0, true));
		List<byte[]> rows = proxy.captureImages(null, "//JTable/Row", null, null);
		assertEquals(3, rows.size());
		for (byte[] png : rows) {
			// Each row image spans the full table width and has the height of row 0; the test
			// table has three rows.
			assertEquals(new Dimension(onEdt(table::getWidth), row.height), size(png));
		}
	}

	private static Dimension size(byte[] png) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		return new Dimension(image.getWidth(), image.getHeight());
	}
}
