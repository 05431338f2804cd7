// Stands in for com.daasuu.bl.ArrowDirection of the BubbleLayout library (not served on Maven
// Central): the side of the bubble its arrow points from.
package com.daasuu.bl;

public enum ArrowDirection {
	LEFT, RIGHT, TOP, BOTTOM
}
