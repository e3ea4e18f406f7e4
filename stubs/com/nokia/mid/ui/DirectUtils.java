/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                // In this stub a manipulation that combines a flip and a rotation matches no case
                // and is drawn untransformed, whereas the Nokia API accepts a flip ORed with a
                // rotation.
                switch (manipulation) {
                case ROTATE_90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case ROTATE_180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case ROTATE_270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = g.getColor();
                // The alpha byte is dropped here, so the triangle is always opaque, unlike Nokia's
                // ARGB fill, which blends with the alpha.
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                // Scanline fill: for each row, the spans between the edge crossings are drawn as a
                // one-row image of the ARGB colour, which is blended in with its alpha.
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int[] cross = new int[nPoints];
                Image line = null;
                for (int y = top; y < bottom; y++) {
                    int n = 0;
                    for (int i = 0; i < nPoints; i++) {
                        int j = (i + 1) % nPoints;
                        int xa = xPoints[xOffset + i], ya = yPoints[yOffset + i];
                        int xb = xPoints[xOffset + j], yb = yPoints[yOffset + j];
                        if ((ya <= y && y < yb) || (yb <= y && y < ya)) {
                            cross[n++] = xa + (y - ya) * (xb - xa) / (yb - ya);
                        }
                    }
                    java.util.Arrays.sort(cross, 0, n);
                    for (int k = 0; k + 1 < n; k += 2) {
                        int w = cross[k + 1] - cross[k];
                        if (w <= 0) {
                            continue;
                        }
                        if (line == null || line.getWidth() != w) {
                            int[] rgb = new int[w];
                            java.util.Arrays.fill(rgb, argbColor);
                            line = Image.createRGBImage(rgb, w, 1, true);
                        }
                        g.drawImage(line, cross[k], y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        };
    }
}
