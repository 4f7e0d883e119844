/*
 * Workspace job that reads a checklist from a URL, waits for the automatic build, and then walks
 * the checklist with a visitor. Each group becomes a group node, and each type entry becomes a
 * leaf built by looking the type up in the project. Leaf kinds are counted during the walk to
 * build a summary message. The result tree and the message go to a dialog opened on the UI thread.
 * A read or parse failure is logged, shown in an error dialog, and ends the job with
 * CANCEL_STATUS, as does cancellation during the wait or the walk.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.ac.renlanor.k.cis.welderix.eclipse.internal.LogUtil;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.inspect.InspectionNode.Kind;
import jp.ac.renlanor.k.cis.welderix.eclipse.internal.ui.dialogs.VerifyProjectDialog;
import jp.ac.renlanor.k.cis.welderix.inspector.model.Assertion;
import jp.ac.renlanor.k.cis.welderix.inspector.model.CheckList;
import jp.ac.renlanor.k.cis.welderix.inspector.model.GroupAssertion;
import jp.ac.renlanor.k.cis.welderix.inspector.model.TypeAssertion;
import jp.ac.renlanor.k.cis.welderix.inspector.parser.CheckListParser;
import jp.ac.renlanor.k.cis.welderix.inspector.parser.SyntaxException;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * チェックリストに挙げられたプログラムがプロジェクトにあるかを調べ、結果をダイアログに表示する
 * WorkspaceJob。
 */
public class VerifyProjectJob extends WorkspaceJob {

	/** 調べるプロジェクト */
	private final IJavaProject project;

	/** チェックリストの場所 */
	private final URL location;

	/**
	 * 新規に作成する。
	 *
	 * @param project 調べるプロジェクト
	 * @param location チェックリストの場所URL
	 */
	public VerifyProjectJob(IJavaProject project, URL location) {
		super(Messages.VerifyProjectJob_NAME);
		if (project == null) {
			throw new IllegalArgumentException("project is null"); //$NON-NLS-1$
		}
		if (location == null) {
			throw new IllegalArgumentException("location is null"); //$NON-NLS-1$
		}
		this.project = project;
		this.location = location;
	}

	/**
	 * チェックリストを読めない場合はその理由を表示してCANCEL_STATUSを返す。
	 */
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// The total is UNKNOWN because the number of types is not known until the checklist has
		// been parsed.
		monitor.beginTask(Messages.VerifyProjectJob_TASK, IProgressMonitor.UNKNOWN);
		try {
			CheckList checkList;
			try {
				checkList = read();
			} catch (IOException e) {
				// Covers failures to open or read the URL. The dialog shows the exception's
				// message, or its class name when the message is null.
				return fail(e, getMessage(e));
			} catch (SyntaxException e) {
				// For a parse failure, the reason shown comes from the syntax exception's cause,
				// not from the exception itself.
				return fail(e, getMessage(e.getCause()));
			}
			// マーカーのコンパイルエラーを見るので、自動ビルドが終わるのを待つ
			try {
				// join blocks until all auto-build jobs finish, so the problem markers read in
				// inspect reflect the current source. If the monitor is cancelled, join throws
				// OperationCanceledException, which the outer catch turns into CANCEL_STATUS.
				Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, monitor);
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
			// Indexed by Kind.ordinal(): 0 for OK, 1 for WARNING, 2 for ERROR. Only type leaves
			// are counted, never groups.
			final int[] counts = new int[3]; // Kindごとの型の数
			final InspectionNode root = checkList.accept(new Assertion.Visitor<InspectionNode, Void, CoreException>() {
				@Override
				public InspectionNode visitCheckList(CheckList node, Void ctx) throws CoreException {
					// The root node is named after the last path segment of the checklist URL, and
					// its kind is the worst among all its descendants.
					return new InspectionNode(getCheckListName(), visitMembers(node.getMembers()));
				}

				@Override
				public InspectionNode visitGroup(GroupAssertion node, Void ctx) throws CoreException {
					return new InspectionNode(node.getLabel(), visitMembers(node.getMembers()));
				}

				@Override
				public InspectionNode visitType(TypeAssertion node, Void ctx) throws CoreException {
					InspectionNode result = inspect(node.getName());
					// Counting happens here as each leaf is built, so the totals match the tree
					// without a second walk.
					counts[result.getKind().ordinal()]++;
					return result;
				}

				private List<InspectionNode> visitMembers(List<? extends Assertion> members) throws CoreException {
					List<InspectionNode> results = new ArrayList<InspectionNode>();
					for (Assertion member : members) {
						// Cancellation is checked before each member. The
						// OperationCanceledException passes out through accept to the catch in
						// runInWorkspace.
						if (monitor.isCanceled()) {
							throw new OperationCanceledException();
						}
						results.add(member.accept(this, null));
					}
					return results;
				}
			}, null);
			// With 5 OK, 2 WARNING and 3 ERROR, found is 7, and the message gets the arguments 10
			// (total), 7 (found) and 2 (with compile errors).
			int found = counts[Kind.OK.ordinal()] + counts[Kind.WARNING.ordinal()];
			final String message = MessageFormat.format(Messages.VerifyProjectJob_MESSAGE_RESULT,
					found + counts[Kind.ERROR.ordinal()], found, counts[Kind.WARNING.ordinal()]);
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// ダイアログはモーダルでないので、ジョブは閉じるのを待たずに終わる
			display.asyncExec(new Runnable() {
				public void run() {
					new VerifyProjectDialog(display.getActiveShell(), message, root).open();
				}
			});
			// OK is returned once the dialog is queued, even though it may not have opened yet.
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} finally {
			monitor.done();
		}
	}

	/**
	 * チェックリストを読み込む。
	 */
	private CheckList read() throws IOException, SyntaxException {
		// The stream is closed in finally even if parsing throws. The URL's external form is
		// passed to the parser as the source's name.
		InputStream input = location.openStream();
		try {
			return CheckListParser.parse(location.toExternalForm(), input);
		} finally {
			input.close();
		}
	}

	/**
	 * チェックリストの名前 (場所の最後の部分) を返す。
	 */
	private String getCheckListName() {
		String path = location.getPath();
		// For "/lists/week3.txt" this returns "week3.txt". A path without '/' is returned whole,
		// because lastIndexOf returns -1, and a path ending in '/' gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 指定の型がプロジェクトのソースにあるかを調べる。
	 *
	 * @param name 型の名前
	 * @return 見つかればOK, コンパイルエラーがあればWARNING, なければERRORのノード
	 * @throws CoreException 調べられなかった場合
	 */
	private InspectionNode inspect(String name) throws CoreException {
		// findType also finds types on the project's classpath. Binary types and types from other
		// projects are rejected, so only source in this project counts as created.
		IType type = project.findType(name);
		if (type == null || type.isBinary() || !project.equals(type.getJavaProject())) {
			return new InspectionNode(Kind.ERROR, name, -1, null);
		}
		ISourceRange range = type.getSourceRange();
		// Size is the length in characters of the type's source range, or -1 when there is no
		// range.
		int size = range == null ? -1 : range.getLength();
		// Reads the highest severity among Java problem markers, including subtypes, on the type's
		// own resource only (DEPTH_ZERO), which is its source file because binary types were
		// rejected above.
		int severity = type.getResource().findMaxProblemSeverity(
				IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
		// Only error markers turn the result into WARNING. Warning-level markers, or none at all,
		// leave it OK.
		Kind kind = severity == IMarker.SEVERITY_ERROR ? Kind.WARNING : Kind.OK;
		return new InspectionNode(kind, name, size, type);
	}

	/**
	 * チェックリストを読めなかったことを記録し、表示する。
	 */
	private IStatus fail(Exception exception, String reason) {
		// The log entry gets only the URL and the exception, while the dialog message gets the
		// short reason and the URL.
		LogUtil.log(IStatus.WARNING,
				MessageFormat.format(Messages.VerifyProjectJob_ERROR_CANNOT_READ_LOG,
						location.toExternalForm()), exception);
		final String message = MessageFormat.format(Messages.VerifyProjectJob_ERROR_CANNOT_READ,
				reason, location.toExternalForm());
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks this job thread until the dialog is closed.
		display.syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(display.getActiveShell(),
						Messages.VerifyProjectJob_TITLE_ERROR, message);
			}
		});
		// A failed read ends the job as cancelled, not with an error status.
		return Status.CANCEL_STATUS;
	}

	/**
	 * 例外の説明を返す。
	 *
	 * @return 説明文字列。メッセージが{@code null}の場合、例外クラスのシンプル名
	 */
	private String getMessage(Throwable exception) {
		// The message is preferred. The class's simple name, such as "FileNotFoundException", is
		// used only when the message is null.
		String message = exception.getMessage();
		if (message != null) {
			return message;
		}
		return exception.getClass().getSimpleName();
	}
}
