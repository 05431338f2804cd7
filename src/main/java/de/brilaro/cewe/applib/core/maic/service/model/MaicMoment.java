/*
 * Wraps a moment so that media can refer to it, exposing only the moment's id.
 */
package de.brilaro.cewe.applib.core.maic.service.model;

import de.obberix.calvin.data.Moment;
import de.obberix.calvin.data.MomentId;

public class MaicMoment
{
	private Moment mMoment;

	public MaicMoment(Moment moment)
	{
		mMoment = moment;
	}

	public MomentId getMomentId()
	{
		return mMoment.getId();
	}
}
