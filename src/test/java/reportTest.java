/*
 * JUnit 5 and TestFX tests for the JavaFX amidakuji window built by report, with a fresh report
 * started on each test's stage. Each test clicks menus, radio buttons and canvas points as a user
 * would. The helpers at the end turn line and dot numbers into canvas offsets, read painted pixels
 * from a snapshot, and read report's private fields by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/** Drives the real window as a user does; what is only painted is read from report's fields. */
public class reportTest extends ApplicationTest {
	private report app;
	private Stage stage;

	@Override
	public void start(Stage stage) throws Exception {
		// TestFX calls start before each test, so every test gets a new report and no state
		// carries over between tests.
		this.stage = stage;
		app = new report();
		app.start(stage);
	}

	@Test
	void startShowsTheWindowWithOnlyTheLineButtonsEnabled() {
		assertEquals("あみだくじアプリ", stage.getTitle());
		assertTrue(textField().isDisabled());
		assertTrue(button("決定").isDisabled());
		assertTrue(button("スタート").isDisabled());
		assertTrue(button("New").isDisabled());
		assertEquals(10, lineButtons().size());
		lineButtons().forEach(rb -> assertFalse(rb.isDisabled()));
		assertEquals(300, canvas().getWidth());
		assertEquals(500, canvas().getHeight());
	}

	@Test
	void modeMenuEnablesAndDisablesResultEntry() {
		clickOn("モード変更").clickOn("入力して");
		assertFalse(textField().isDisabled());
		assertFalse(button("決定").isDisabled());
		clickOn("モード変更").clickOn("パパっと");
		assertTrue(textField().isDisabled());
		assertTrue(button("決定").isDisabled());
	}

	@Test
	void lineCountDrawsTheLinesWithSixDotsAndEnablesStart() throws Exception {
		clickOn("3");
		assertFalse(button("スタート").isDisabled());
		for (int i = 0; i < 3; i++) {
			// For the 3-line board, line i is drawn at x = 100*i + 50 and is checked mid-height at
			// y = 190. The dots sit 2 px to the right at y = 80 + 31*k, for k = 1..6.
			assertTrue(dark(100 * i + 50, 190));
			for (int k = 1; k < 7; k++) {
				assertTrue(dark(100 * i + 52, 80 + 31 * k));
			}
		}
		assertFalse(dark(100, 190));
		assertFalse(dark(52, 190));
	}

	@Test
	void resultEntryStoresTheTextForTheNextLine() throws Exception {
		clickOn("モード変更").clickOn("入力して");
		clickOn("3");
		clickOn(textField()).write("Ichi");
		clickOn("決定");
		assertEquals("Ichi", ((String[]) field("ketxt"))[0]);
		assertEquals("", textField().getText());
		assertTrue(lookup("2線目：").tryQuery().isPresent());
		clickOn("決定");
		// An empty entry is stored as an empty string and still moves the prompt to the next line.
		assertEquals("", ((String[]) field("ketxt"))[1]);
		assertTrue(lookup("3線目：").tryQuery().isPresent());
		clickOn("2");
		clickOn(textField()).write("Ni");
		clickOn("決定");
		assertEquals("Ni", ((String[]) field("ketxt"))[0]);
	}

	@Test
	void twoDotsClickedAreLinkedByAGreenRung() throws Exception {
		clickOn("3");
		clickDot(3, 1, 1);
		clickDot(3, 3, 1);
		int[][] amid = (int[][]) field("amid");
		assertEquals(30, amid[0][0]);
		assertEquals(10, amid[2][0]);
		assertEquals(Color.DARKSEAGREEN, pixel(100, 111));
	}

	@Test
	void runListsWhereEachLineEnds() throws Exception {
		clickOn("4");
		clickDot(4, 1, 2);
		clickDot(4, 2, 2);
		clickDot(4, 2, 4);
		clickDot(4, 3, 4);
		boolean[] newEnabledOnFxThread = { false };
		// The listener records whether New's disabled state last changed on the FX application
		// thread, which checks that the run hands its UI update back to that thread.
		button("New").disableProperty().addListener((value, was, now) -> newEnabledOnFxThread[0] = Platform.isFxApplicationThread());
		clickOn("スタート");
		assertTrue(button("スタート").isDisabled());
		assertTrue(button("決定").isDisabled());
		assertTrue(textField().isDisabled());
		lineButtons().forEach(rb -> assertTrue(rb.isDisabled()));
		waitForNew();
		// Drains pending FX events so the listener has run before its flag is read.
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(newEnabledOnFxThread[0]);
		assertArrayEquals(new int[] { 3, 1, 2, 4 }, (int[]) field("hyonum"));
	}

	@Test
	void newResetsTheBoard() throws Exception {
		clickOn("モード変更").clickOn("入力して");
		clickOn("2");
		clickOn("スタート");
		waitForNew();
		clickOn("New");
		assertTrue(button("New").isDisabled());
		lineButtons().forEach(rb -> assertFalse(rb.isDisabled() || rb.isSelected()));
		assertEquals(0, field("cnt"));
		// mode reads true after New, although 入力して was chosen earlier in this test.
		assertEquals(true, field("mode"));
		assertFalse(dark(75, 190));
	}

	@Test
	void runFollowsRungsToOtherHeightsAndToTheLastDot() throws Exception {
		clickOn("3");
		clickDot(3, 1, 2);
		clickDot(3, 2, 4);
		clickDot(3, 2, 6);
		clickDot(3, 3, 6);
		clickOn("スタート");
		waitForNew();
		assertArrayEquals(new int[] { 3, 1, 2 }, (int[]) field("hyonum"));
	}

	@Test
	void resultEntryWrapsBackToLineOne() throws Exception {
		clickOn("モード変更").clickOn("入力して");
		clickOn("3");
		for (String text : new String[] { "Ichi", "", "Ni", "San" }) {
			clickOn(textField()).write(text);
			clickOn("決定");
		}
		assertArrayEquals(new String[] { "San", "", "Ni" }, (String[]) field("ketxt"));
		assertTrue(lookup("2線目：").tryQuery().isPresent());
		clickDot(3, 1, 1);
		clickDot(3, 3, 1);
		clickOn("スタート");
		waitForNew();
		assertArrayEquals(new String[] { "Ni", "", "San" }, (String[]) field("hyotxt"));
	}

	@Test
	void clicksBesideTheDotsOrDuringARunChangeNoRung() throws Exception {
		clickOn("2");
		// Each click lands 6 px left, right, above or below the dot centres (75, 111) and (225,
		// 111) of the 2-line board, and none may add a rung.
		for (int[] d : new int[][] { { 6, 0 }, { -6, 0 }, { 0, 6 }, { 0, -6 } }) {
			clickAt(75 + d[0], 111 + d[1]);
			clickAt(225 + d[0], 111 + d[1]);
		}
		assertNoRungs(2);
		clickOn("スタート");
		// These dot clicks happen while the run is still going, so they must be ignored too.
		clickDot(2, 1, 3);
		clickDot(2, 2, 3);
		waitForNew();
		assertNoRungs(2);
	}

	@Test
	void choosingAnotherLineCountDiscardsTheRungs() throws Exception {
		clickOn("3");
		clickDot(3, 1, 1);
		clickDot(3, 2, 1);
		clickOn("2");
		assertNoRungs(2);
	}

	private void assertNoRungs(int n) throws Exception {
		int[][] amid = (int[][]) field("amid");
		assertEquals(n, amid.length);
		for (int[] line : amid) {
			assertArrayEquals(new int[6], line);
		}
	}

	/** Line and dot count from 1, as the board shows them. */
	private void clickDot(int n, int line, int dot) {
		clickAt(300 / n * (line - 1) + 300 / n / 2, 80 + 31 * dot);
	}

	private void clickAt(double x, double y) {
		clickOn(point(canvas()).atPosition(Pos.TOP_LEFT).atOffset(new Point2D(x, y)));
	}

	private void waitForNew() throws Exception {
		// The run ends asynchronously, and New becomes enabled at its end; waiting fails after 60
		// seconds.
		WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !button("New").isDisabled());
	}

	private boolean dark(int x, int y) throws Exception {
		return pixel(x, y).getBrightness() < 0.5;
	}

	private Color pixel(int x, int y) throws Exception {
		// The snapshot must be taken on the FX thread, so it runs through asyncFx and get blocks
		// until the colour is read.
		return WaitForAsyncUtils.asyncFx(() -> canvas().snapshot(null, null).getPixelReader().getColor(x, y)).get();
	}

	private Object field(String name) throws Exception {
		// Fails with NoSuchFieldException if report no longer declares a field with this name.
		Field f = report.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	private Button button(String text) {
		return lookup(text).queryButton();
	}

	private TextField textField() {
		// Matches by CSS class and returns the first text field found, so the window is expected
		// to hold just one.
		return lookup(".text-field").queryAs(TextField.class);
	}

	private Canvas canvas() {
		return lookup(node -> node instanceof Canvas).queryAs(Canvas.class);
	}

	private Set<RadioButton> lineButtons() {
		return lookup(".radio-button").queryAllAs(RadioButton.class);
	}
}
