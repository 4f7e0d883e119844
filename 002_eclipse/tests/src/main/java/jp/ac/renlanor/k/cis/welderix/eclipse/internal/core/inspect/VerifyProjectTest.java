/*
 * Runs the verify command. A check list written to a temporary file is typed into the input
 * dialog, and the tree and summary of the result dialog are compared with the project, which holds
 * one compiling class and one class with a type error. Each tree item carries an InspectionNode as
 * its data, so rows are read back as the node kind followed by the two columns. One test drives
 * InspectionSerializer directly with enter, write and exit calls and compares the CSV it writes;
 * the last test checks the error dialog for lists that cannot be read or parsed.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.InspectionNode.Kind;
import jp.ac.renlanor.k.cis.welderix.eclipse.tests.Ui;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/** The verify command, through VerifyProjectHandler, VerifyProjectJob and VerifyProjectDialog. */
public class VerifyProjectTest {

    private static IJavaProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        project = Ui.javaProject("verify");
        Ui.file(project, "src/ex01/Hello.java", "package ex01;\npublic class Hello {\n"
                + "    public static void main(String[] args) { System.out.println(\"Hello\"); }\n}\n");
        // Broken assigns a string to an int, so the build check below expects exactly one entry.
        Ui.file(project, "src/ex01/Broken.java", "package ex01;\npublic class Broken {\n    int x = \"x\";\n}\n");
        assertEquals(1, Ui.build(project).size());
    }

    private static String checkList(String content) throws Exception {
        File file = File.createTempFile("welderix", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void verify(String entry) {
        Ui.command("verify", project.getProject());
        Shell input = Ui.shell("プログラム一覧の確認");
        Ui.type(input, entry);
        Ui.press(input, Ui.OK);
    }

    /**
     * Searches depth first for the first Tree among the descendants of parent, and returns null
     * when there is none.
     */
    private static Tree tree(Composite parent) {
        for (Control control : parent.getChildren()) {
            Tree found = control instanceof Tree ? (Tree) control
                    : control instanceof Composite ? tree((Composite) control) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String row(TreeItem item) {
        // A row is the node kind, the first column and the second column; the expected rows show
        // the second column empty for groups and for missing types.
        return ((InspectionNode) item.getData()).getKind() + " " + item.getText(0) + " " + item.getText(1);
    }

    @Test
    public void showsTheListedTypesAsFoundBrokenOrMissingAndOpensOne() throws Exception {
        // The list holds three types at the top level, one of which is not in the project, plus a
        // nested group that lists Hello again.
        verify(checkList("// 第1回\ngroup \"第1回\" {\n    type ex01.Hello;\n    type ex01.Broken;\n"
                + "    type ex01.Missing;\n    group \"発展\" { type ex01.Hello; }\n}\n"));
        Shell dialog = Ui.shell("プログラムの作成状況");
        assertTrue(Ui.message(dialog).contains(MessageFormat.format(Messages.VerifyProjectJob_MESSAGE_RESULT, 4, 3, 1)));
        TreeItem[] hello = new TreeItem[1];
        String rows = Ui.sync(() -> {
            TreeItem group = tree(dialog).getItems()[0];
            hello[0] = group.getItem(0);
            StringBuilder text = new StringBuilder(row(group));
            for (TreeItem item : group.getItems()) {
                // The sizes depend on the file bytes, so trailing digits are replaced with N
                // before the comparison.
                text.append('\n').append(row(item).replaceAll("[0-9]+$", "N"));
            }
            return text.toString();
        });
        // The top group and the missing type are expected as ERROR with no size, Broken as
        // WARNING, and the nested group holding only Hello as OK.
        assertEquals("ERROR 第1回 \nOK ex01.Hello N\nWARNING ex01.Broken N\nERROR ex01.Missing \nOK 発展 ", rows);

        Ui.sync(() -> {
            // A default-selection event for Hello's item acts like a double click, and the wait
            // below expects Hello.java to open in an editor as a result.
            Event event = new Event();
            event.item = hello[0];
            tree(dialog).notifyListeners(SWT.DefaultSelection, event);
        });
        Ui.waitFor("Hello.java in an editor", () -> Ui.sync(() -> {
            IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            return editor != null && "Hello.java".equals(editor.getTitle());
        }));
        Ui.press(dialog, "ウィンドウを閉じる");
        Ui.closed(dialog);
    }

    @Test
    public void writesOneCsvLinePerNodeWithItsPathKindAndSize() throws Exception {
        // A size of -1 is used for a missing type; the expected output writes it as an empty
        // field, while 120 is written as it is.
        InspectionNode hello = new InspectionNode(Kind.OK, "ex01.Hello", 120, null);
        InspectionNode missing = new InspectionNode(Kind.ERROR, "ex01.Missing", -1, null);
        InspectionNode group = new InspectionNode("第1回 \"基本\", 応用", Arrays.asList(hello, missing));
        StringWriter out = new StringWriter();
        // The second argument joins a child's name to its parent's path, as the slash in the
        // expected output shows.
        InspectionSerializer serializer = new InspectionSerializer(out, "/");
        // The calls follow the tree: enter a node, write its line, do the same for each child,
        // then exit, so that each line's path is the chain of names entered so far.
        serializer.enter(group);
        serializer.write();
        for (InspectionNode node : group.getChildren()) {
            serializer.enter(node);
            serializer.write();
            serializer.exit();
        }
        serializer.exit();
        serializer.close();
        // The group name contains quotes and a comma, so every path that starts with it is quoted
        // with the inner quotes doubled; lines end in CRLF, and nodes without a size end in an
        // empty field.
        assertEquals("\"第1回 \"\"基本\"\", 応用\",ERROR,\r\n"
                + "\"第1回 \"\"基本\"\", 応用/ex01.Hello\",OK,120\r\n"
                + "\"第1回 \"\"基本\"\", 応用/ex01.Missing\",ERROR,\r\n", out.toString());
    }

    private static String error(String entry) {
        verify(entry);
        Shell error = Ui.shell(Messages.VerifyProjectJob_TITLE_ERROR);
        String shown = Ui.message(error);
        Ui.press(error, Ui.OK);
        return shown;
    }

    @Test
    public void aCheckListThatCannotBeReadOrParsedIsReportedWithItsReason() throws Exception {
        // The type statement has no semicolon, and the reported line is 3, the line of the closing
        // brace that follows the statement.
        assertTrue(error(checkList("group \"第1回\" {\n    type ex01.Hello\n}\n")).contains("line 3"));
        // When the list cannot be read, the message must include its path.
        assertTrue(error("file:/no/such/list.txt").contains("/no/such/list.txt"));
    }
}
