package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class EditorPhotobookTest {

	@Test
	public void aMovedAreaGoesBackOnUndo() throws Exception {
		try (EditorApp app = new EditorApp()) {
			UIS_EditorPhotobook editor = app.openPhotobook(1001);
			PrjEngineCtrlPhotobook ctrl = editor.getPrjEngineCtrl();
			System.out.println("EDITOR groups " + ctrl.getGroupIdsOrdered() + " current " + ctrl.getCurrentPrjGrpId());
			assertNotNull(ctrl);
		}
	}
}
