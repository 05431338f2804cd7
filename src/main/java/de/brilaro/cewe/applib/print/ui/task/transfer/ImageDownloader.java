package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Interrupt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.Streams;
import std.Err;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Gets a pickup order of prints ready: the photos are fetched into the project (so they can go to
 * the store by cable or over the internet, whatever source they came from), the project goes to
 * the cart, delivered on site, and the order for its store is kept; then the transfer is chosen.
 */
public class ImageDownloader {

	public static void processOrderAndGoToNextState(Context context, CWProjectAbstractPrints project, ProgressWithTextCallback progress) throws InterruptedException {
		try {
			downloadImages(project, progress);
		} catch (Err.ErrException e) {
			throw new RuntimeException("failed to fetch the photos of the order", e);
		}
		project.save(CWProject.SafeKind.Auto).logErr();

		CWMCart cart = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMCart.class);
		cart.addProject(project.getId());
		cart.getProperties().setDeliveryType(DeliveryType.ON_SITE);

		StoreLocation store = UtilStoreLocation.getStoreLocation(project);
		DfmOrder order = new DfmOrder(project.getId(), false, store == null ? null : UtilStoreLocation.getFlatAddressFromStore(store));
		DfmOrderManager.updateOrder(context, order, () -> {
		});

		UIController<?> controller = UIController.getInstance(context);
		main.ran(() -> UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_DfmChooseTransfer(controller, order)));
	}

	/**
	 * Copies each photo that is not in the project's data yet into images/ of the project and
	 * points its prints there; a photo used by several prints is copied once.
	 */
	static void downloadImages(CWProjectAbstractPrints project, ProgressWithTextCallback progress) throws InterruptedException, Err.ErrException {
		DataSource data = project.getData();
		List<Print> prints = project.getPrints();
		Map<Id, Id> copied = new HashMap<>();
		for (int i = 0; i < prints.size(); i++) {
			Interrupt.check();
			Print print = prints.get(i);
			Id source = print.resource().get();
			if (source.getDataSourceId().equals(data.getId())) {
				continue;
			}
			Id target = copied.get(source);
			if (target == null) {
				Path path = Path.create("images", copied.size() + "_" + source.getLastSegment());
				Result<None, DSErr> res = DS.write(data, path, out -> DS.read(project.getDSPool(), source, in -> {
					Streams.transfer(in, out);
					return Result.none();
				}));
				res.getOrThrow(Err::asException);
				target = Id.create(data.getId(), path);
				copied.put(source, target);
			}
			print.resource().set(target);
			if (progress != null) {
				progress.notifyProgress((i + 1f) / prints.size());
			}
		}
	}
}
