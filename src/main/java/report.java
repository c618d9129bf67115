/*
 * Runs a JavaFX ladder-lottery window: the user picks between 2 and 11 vertical lines, optionally
 * types a result label for each, clicks pairs of dots to join them with rungs, then presses start
 * to send a bee down every line in turn. Rungs are stored in amid as paired codes, so either end
 * leads to the other; the click handler, pushPoint and drawRung share the dr flag, which says
 * whether a rung's first end is pending. Start snapshots the canvas as a fixed background, and a
 * java.util.Timer task then moves the bee one pixel per tick off the FX thread, handing each
 * redraw to Platform.runLater. A line count must be chosen first, since that sets N, builds the
 * arrays and enables start.
 */
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class report extends Application {
	private Canvas cv;
	private GraphicsContext gc;
	private TextField tf;
	/**
	 * Number of lines the bee has finished, which is also the line it starts next and the next
	 * free result slot.
	 */
	private int cnt;
	private int N;
	/**
	 * beeDot is the index, 0 to 5, of the next dot the bee checks on its current line.
	 */
	private int cn, beeDot;
	/**
	 * Index of the line whose label the next decide press stores; it wraps back to 0 after the
	 * last line.
	 */
	private int inputLine;
	/**
	 * Line the bee is on now; it changes whenever the bee crosses a rung.
	 */
	private int beeLine;
	/**
	 * Line and dot of a rung's first clicked end, held until the second click.
	 */
	private int ai, aj;

	private ArrayList<String> memo = new ArrayList<String>();
	/**
	 * True in the "papat" mode, where results are the numbers Z1 to ZN; false when typed labels
	 * are used.
	 */
	private boolean mode;
	private boolean res;
	private double mx, my;
	private double mxx, myy;
	/**
	 * Top-left corner of the bee image, offset from the line and dot it is tracking.
	 */
	private double bx, by;
	private Image back;
	private Image bee;
	/**
	 * dr is true after a rung's first end is clicked; drbee is true while the bee animation runs.
	 */
	private boolean dr = false;
	private boolean drbee = false;
	private int[][] amid;
	private String[] ketxt;
	private String[] hyotxt;
	private int[] kenum;
	private int[] hyonum;
	private Label lb;
	private Button bt;
	private Button stbt;
	private Button nwbt;
	private Timer tm;
	private RadioButton[] rb;
	private RadioMenuItem papatItem;


	@Override
	public void start(Stage stage) throws Exception {
		cnt = 0;
		mode = true;
		cn = 0;
		beeDot = 0;
		beeLine = 0;
		inputLine = 0;
		res = false;
		bee = new Image("bee.png");
		//メニュー
		MenuBar menubar = new MenuBar();
		Menu modemenu = new Menu("モード変更");
		papatItem = new RadioMenuItem("パパっと");
		RadioMenuItem nyurykItem = new RadioMenuItem("入力して");
		papatItem.setId("papat");
		nyurykItem.setId("nyuryk");
		papatItem.setSelected(true);
		ToggleGroup tmgroup = new ToggleGroup();
		papatItem.setToggleGroup(tmgroup);
		nyurykItem.setToggleGroup(tmgroup);
		menubar.getMenus().add(modemenu);
		ObservableList<MenuItem> mdtop = modemenu.getItems();
		mdtop.add(papatItem);
		mdtop.add(nyurykItem);
		BorderPane br = new BorderPane();
		br.setTop(menubar);
		//線数選択ラジオボタン
		rb = new RadioButton[10];
		ToggleGroup tg = new ToggleGroup();
		GridPane rbpa = new GridPane();
		LineCountHandler lineCountHandler = new LineCountHandler();
		for (int i = 0; i < rb.length; i++) {
			rb[i] = new RadioButton("" + (i + 2));
			rb[i].setToggleGroup(tg);
			rb[i].setId(i + "");
			if (i < 5) {
				rbpa.add(rb[i], i, 0);
			} else {
				rbpa.add(rb[i], i - 5, 1);
			}
			rb[i].addEventHandler(ActionEvent.ANY, lineCountHandler);
		}
		//あみだくじ線用canvas
		cv = new Canvas(300, 500);
		stbt = new Button("スタート");
		stbt.setDisable(true);
		FlowPane stpa = new FlowPane(stbt);
		stpa.setAlignment(Pos.TOP_CENTER);
		stpa.setPrefSize(300, 30);
		//説明
		Label mems = new Label("1.モードを選択\n2.あみだくじの線の本数を選択\n3.「入力して」モード：結果を入力\n4.好きなところに線を引く\n5.スタート！\n");
		//結果入力
		lb = new Label("結果入力：");
		tf = new TextField();
		tf.setPromptText("結果を入力してください");
		tf.setPrefSize(150, 15);
		tf.setDisable(true);
		bt = new Button("決定");
		bt.setDisable(true);
		GridPane gb = new GridPane();
		gb.add(lb, 0, 0);
		gb.add(tf, 1, 0);
		gb.add(bt, 2, 0);
		nwbt = new Button("New");
		nwbt.setDisable(true);
		FlowPane nwpa = new FlowPane(nwbt);
		nwpa.setAlignment(Pos.TOP_CENTER);
		nwpa.setPrefSize(300, 30);
		VBox vb = new VBox();
		ObservableList<Node> node = vb.getChildren();
		node.add(br);
		node.add(mems);
		node.addAll(rbpa);
		node.add(gb);
		node.add(stpa);
		node.add(cv);
		node.add(nwpa);
		//イベント
		modemenu.addEventHandler(ActionEvent.ANY, new ModeHandler());
		stbt.addEventHandler(ActionEvent.ANY, new StartHandler());
		cv.addEventHandler(MouseEvent.MOUSE_CLICKED, new MouseEventHandler());
		bt.addEventHandler(ActionEvent.ANY, new DecideHandler());
		nwbt.addEventHandler(ActionEvent.ANY, new NewHandler());
		rbpa.setHgap(20);
		gb.setHgap(10);
		gb.setVgap(10);
		gb.setPadding(new Insets(10));
		vb.setSpacing(10);
		vb.setBackground(null);
		stage.setScene(new Scene(vb));
		stage.setTitle("あみだくじアプリ");
		stage.show();
	}


	private void drawCanvas() {
		GraphicsContext gc = cv.getGraphicsContext2D();
		gc.clearRect(0, 0, 300, 500);
		for (int i = 0; i < N; i++) {
			gc.setLineWidth(3);
			gc.setStroke(Color.BLACK);
			gc.setFill(Color.BLACK);
			gc.setFont(new Font(15));
			// Integer division sets the columns: for N=4 each is 75 px wide and line i sits at
			// x=75*i+37, with its number shifted 5 px left.
			gc.fillText("" + (i + 1), 300 / N * i + 300 / N / 2 - 5, 60);
			gc.strokeLine(300 / N * i + 300 / N / 2, 80, 300 / N * i + 300 / N / 2, 300);
			if (mode) {
				gc.fillText("Z" + (i + 1), 300 / N * i + 300 / N / 2 - 10, 330);
			} else {
				// Typed labels alternate between two heights by i%2 so that neighbouring labels
				// are less likely to overlap.
				gc.fillText(ketxt[i], 300 / N * i + 300 / N / 2 - 10, 320 + i % 2 * 15);
			}
			// Dots sit at y = 80 + 31*k for k from 1 to 6, matching dot index k-1 in amid and in
			// pushPoint.
			for (int k = 1; k < 7; k++) {
				gc.fillOval(300 / N * i + 300 / N / 2 - 4, 80 + 31 * k - 4, 8, 8);
			}
		}
	}

	private void drawRung() {
		gc = cv.getGraphicsContext2D();
		gc.setFill(Color.DARKSEAGREEN);
		gc.fillOval(mx - 4, my - 4, 8, 8);
		// The caller has already flipped dr, so false here means this click closes a rung and the
		// line runs from the stored first end.
		if (!dr) {
			gc.setLineWidth(3);
			gc.setStroke(Color.DARKSEAGREEN);
			gc.strokeLine(mxx, myy, mx, my);
		}
	}

	private void drawCanvasBee() {
		gc = cv.getGraphicsContext2D();
		gc.clearRect(0, 0, 300, 500);
		gc.drawImage(back, 0, 0);
		gc.drawImage(bee, bx, by);
		// The first five results fill a left column at x=20 and the rest a right column at x=150,
		// 20 px apart.
		for (int j = 0; j < cnt; j++) {
			gc.setFill(Color.BLACK);
			if (j < 5) {
				if (mode) {
					gc.fillText(j + 1 + "番目はZ" + hyonum[j], 20, 360 + j * 20);
				} else {
					gc.fillText(j + 1 + "番目は" + hyotxt[j], 20, 360 + j * 20);
				}
			} else {
				if (mode) {
					gc.fillText(j + 1 + "番目はZ" + hyonum[j], 150, 360 + (j - 5) * 20);
				} else {
					gc.fillText(j + 1 + "番目は" + hyotxt[j], 150, 360 + (j - 5) * 20);
				}
			}
		}
	}

	private void clearCanvas() {
		gc = cv.getGraphicsContext2D();
		gc.clearRect(0, 0, 300, 500);
	}

	/**
	 * Runs every 15 ms on the timer thread, moving the bee one pixel down per tick.
	 */
	private class BeeTask extends TimerTask {
		@Override
		public void run() {
			if (drbee) {
				// y=300 is the foot of the lines, where the bee's current line gives the result
				// for the line it started on.
				if (by == 300) {
					if (mode) {
						hyonum[cnt] = kenum[beeLine];
					} else {
						hyotxt[cnt] = ketxt[beeLine];
					}
					cnt++;
					beeDot = 0;
					beeLine = cnt;
					if (cnt != N) {
						// The next bee starts at the top of line cnt.
						bx = 300 / N * cnt + 300 / N / 2 - 17;
						by = 60;
					} else {
						drbee = !drbee;
						res = true;
						Platform.runLater(() -> nwbt.setDisable(false));
						// Cancelling the timer after the last line stops further ticks.
						tm.cancel();
					}
				} else if (bx == 300 / N * beeLine + 300 / N / 2 - 17 && by == 80 + 31 * (beeDot + 1) - 20) {
					if (amid[beeLine][beeDot] != 0) {
						int fromLine = beeLine;
						beeLine = amid[beeLine][beeDot] / 10 - 1;
						// fromLine is kept because beeLine was already overwritten on the line above.
						beeDot = amid[fromLine][beeDot] % 10;
						bx = 300 / N * beeLine + 300 / N / 2 - 17;
						by = 80 + 31 * (beeDot + 1) - 20;
					}
					// After crossing or passing a dot the bee looks for the next one below; the
					// cap keeps the index inside amid's six columns.
					if (beeDot < 5) {
						beeDot++;
					}
				}
				by++;
			}
			// Drawing is posted to the FX thread because the canvas belongs to it.
			Platform.runLater(new Runnable() {
				public void run() {
					drawCanvasBee();
				}
			});
		}
	}

	private class MouseEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent event) {
			mx = event.getX();
			my = event.getY();
			// pushPoint reads dr before it is flipped here, so it sees false for a rung's first
			// end.
			if (pushPoint(mx, my)) {
				dr = !dr;
				if (dr) {
					mxx = mx;
					myy = my;
				}
				drawRung();
			}
		}
	}

	private class LineCountHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent aEvent) {
			RadioButton rctr = (RadioButton) aEvent.getTarget();
			// Button ids run from 0 to 9, so N is between 2 and 11. The arrays are rebuilt, which
			// discards any earlier rungs and results, so entry starts again at line 1.
			N = Integer.parseInt(rctr.getId()) + 2;
			amid = new int[N][6];
			ketxt = new String[N];
			kenum = new int[N];
			hyotxt = new String[N];
			hyonum = new int[N];
			inputLine = 0;
			lb.setText("結果入力：");
			for (int i = 0; i < N; i++) {
				kenum[i] = i + 1;
			}
			stbt.setDisable(false);
			drawCanvas();
		}
	}

	private class ModeHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent aEvent) {
			RadioMenuItem mdrb = (RadioMenuItem) aEvent.getTarget();
			String sid = mdrb.getId();
			System.out.println(sid);
			mode = sid.equals("papat");
			tf.setDisable(mode);
			bt.setDisable(mode);
		}
	}

	private class StartHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent aEvent) {
			back = cv.snapshot(null, new WritableImage((int) cv.getWidth(), (int) cv.getHeight()));
			drbee = true;
			bx = 300 / N * cnt + 300 / N / 2 - 17;
			by = 60;
			stbt.setDisable(true);
			bt.setDisable(true);
			for (int i = 0; i < rb.length; i++) {
				rb[i].setDisable(true);
			}
			tf.setDisable(true);
			tm = new Timer();
			tm.schedule(new BeeTask(), 0, 15);
		}
	}

	private class DecideHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			if (!mode && ketxt != null) {
				ketxt[inputLine] = tf.getText();
				if (inputLine < N - 1) {
					inputLine++;
				} else {
					inputLine = 0;
				}
				// Shows the 1-based number of the line the next press will fill.
				lb.setText(inputLine + 1 + "線目：");
			}
			tf.setText("");
			drawCanvas();
		}
	}

	private class NewHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			nwbt.setDisable(true);
			cnt = 0;
			mode = true;
			papatItem.setSelected(true);
			cn = 0;
			beeDot = 0;
			beeLine = 0;
			inputLine = 0;
			// rb[N-2] is the button whose id produced N.
			rb[N - 2].setSelected(false);
			tf.setDisable(true);
			for (int i = 0; i < rb.length; i++) {
				rb[i].setDisable(false);
			}
			// N and the arrays stay as they were until a line count is picked again, which
			// rebuilds them and re-enables start.
			clearCanvas();
		}
	}

	private boolean pushPoint(double mx, double my) {
		boolean pt = false;
		for (int i = 0; i < N; i++) {
			for (int k = 0; k < 6; k++) {
				// A click hits a dot when it falls inside the 8 by 8 px box around it.
				pt = pt || mx >= (300 / N * i + 300 / N / 2 - 4) && mx <= (300 / N * i + 300 / N / 2 + 4) && my >= (80 + 31 * (k + 1) - 4)
						&& my <= (80 + 31 * (k + 1) + 4);
				// While the bee runs no rung is recorded, though a hit is still reported.
				if (pt && !drbee) {
					if (!dr) {
						ai = i;
						aj = k;
					} else {
						// Both ends are written so the bee can cross from either line.
						amid[i][k] = (ai + 1) * 10 + aj;
						amid[ai][aj] = (i + 1) * 10 + k;
					}
					break;
				}
			}
			if (pt) {
				break;
			}
		}
		return pt;
	}

	public void stop() {
		// Exiting the JVM also ends the timer's non-daemon thread if it is still alive.
		System.exit(0);
	}

	public static void main(String[] args) {
		launch(args);
	}
}
