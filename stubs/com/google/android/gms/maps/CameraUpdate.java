// Stands in for Play services Maps' CameraUpdate (play-services-maps, not served here): where the
// camera goes from where it is, for a view of a given size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
	interface Move
	{
		CameraPosition apply(CameraPosition current, int width, int height);
	}

	final Move move;

	CameraUpdate(Move move)
	{
		this.move = move;
	}
}
