/*
 * Manages one web application server process, launched as a Java application from a workspace
 * project, and publishes whether it runs through a command State holding a Boolean. start first
 * clears any earlier session. It then builds the program argument, which is the quoted absolute
 * path of a supplied war or of the bundled default. Next it creates a Java application launch
 * configuration with WebAppClasspathProvider and the fixed main class, launches it and records the
 * outcome in state. The session field holds the current launch; checkActive drops it once
 * terminated, and a launch listener calls checkActive whenever launches terminate. stop and
 * disposeSession terminate the session and reset state to FALSE, and listeners added through
 * addStateListener are told of changes.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp;

import java.io.File;
import java.io.IOException;

import jp.ac.renlanor.k.cis.welderix.eclipse.core.project.WeldeRixLibrary;

import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Web アプリケーションサーバを管理するクラスです。
 * このクラスはマルチスレッドで安全です。
 */
public class WebAppServer {

    /**
     * Java アプリケーションの起動状態を追跡するための中継
     */
    public static final String STATE_ID = "jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.webapp.started"; //$NON-NLS-1$

    /** War ファイルのデフォルトの場所 */
    private static final IPath DEFAULT_WAR = new Path("lib/welderix-webapp.war");

    /** Web アプリケーションサーバのメインクラス */
    private static final String WEBAPP_MAIN =
            "jp.ac.renlanor.k.cis.welderix.branch.webapp.Main";

    /** シングルトンインスタンス */
    private static final WebAppServer INSTANCE = new WebAppServer();

    /** サーバの起動状態 */
    private final State state;

    /** サーバのセッション */
    private ILaunch session;

    /**
     * シングルトンインスタンスを取得します。
     * @return インスタンス
     */
    public static final WebAppServer getInstance() {
        // INSTANCE is built in the static initializer, so every caller shares one session and one
        // state.
        return INSTANCE;
    }

    /**
     * インスタンスを生成します。
     */
    WebAppServer() {
        // The state starts as FALSE, so isStarted answers false until a start records a live
        // session.
        state = new State();
        state.setId(STATE_ID);
        state.setValue(Boolean.FALSE);

        // The launch manager is looked up during static initialization of INSTANCE, so the debug
        // plug-in must be available when this class is first used. The listener stays registered
        // for the life of the instance.
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        manager.addLaunchListener(new ILaunchesListener2() {
            @Override
            public void launchesRemoved(ILaunch[] launches) {
                // do nothing.
            }

            @Override
            public void launchesChanged(ILaunch[] launches) {
                // do nothing.
            }

            @Override
            public void launchesAdded(ILaunch[] launches) {
                // do nothing.
            }

            @Override
            public void launchesTerminated(ILaunch[] launches) {
                // Only terminations matter: checkActive clears the finished session as soon as the
                // process ends. Because checkActive is synchronized, this thread serializes with
                // isStarted and disposeSession. It does not change state.
                checkActive();
            }
        });
    }

    /**
     * サーバが起動中かどうかを判定します。
     * @return 起動中の場合は {@code true}、それ以外は {@code false}
     */
    public synchronized boolean isStarted() {
        // A FALSE flag answers at once. A TRUE flag is only a hint, because the process may have
        // ended since start. The cast relies on state holding a Boolean, which every setValue call
        // in this class supplies.
        if (!(Boolean) state.getValue()) {
            return false;
        }

        // The answer depends on the live session, so an ended process reports false even while the
        // flag is still TRUE.
        return checkActive();
    }

    /**
     * サーバが稼働中かどうかを判定します。
     * 終了したセッションは破棄されます。
     * @return セッションが開始されている場合は {@code true}、
     *     未開始の場合は {@code false}
     */
    synchronized boolean checkActive() {
        // No session means no start has launched one yet, or disposeSession or an earlier check
        // has already cleared it.
        if (session == null) {
            return false;
        }

        // Clearing the terminated session here means later calls take the null branch directly.
        if (session.isTerminated()) {
            this.session = null;
            return false;
        }

        return true;
    }

    /**
     * Web アプリケーションサーバを起動します。
     * 起動後の状態は {@link #isStarted()} で確認できます。
     * @param monitor プログレスモニター
     * @param project Web アプリケーションを起動する対象のプロジェクト
     * @param warPathOrNull 利用可能な war ファイルのパスまたは {@code null}
     * @param debugMode アプリケーションをデバッグモードで起動する場合は {@code true}
     * @throws CoreException Web アプリケーションの起動に失敗した場合
     */
    public void start(IProgressMonitor monitor, IProject project, IPath warPathOrNull, boolean debugMode) throws CoreException {
        // Both arguments are checked eagerly. warPathOrNull may be null, which selects the bundled
        // war.
        if (monitor == null) {
            throw new IllegalArgumentException("monitor is null"); //$NON-NLS-1$
        }
        if (project == null) {
            throw new IllegalArgumentException("project is null"); //$NON-NLS-1$
        }

        // Each of the four steps below is charged one unit of the 100 through a
        // SubProgressMonitor. done() in the finally block closes the task whether start returns,
        // throws or is cancelled.
        monitor.beginTask(
                "Web\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30b5\u30fc\u30d0\u30fc\u3092\u8d77\u52d5\u3057\u3066\u3044\u307e\u3059",
                100);
        try {
            // 再度起動する前にセッションが残っていたら消す。
            checkCancel(monitor);
            // Disposing first means a repeated start terminates the previous server instead of
            // leaving two running. It also resets state to FALSE before the new launch.
            disposeSession(new SubProgressMonitor(monitor, 1));

            // 起動の構成の準備
            checkCancel(monitor);
            // The argument is built before the configuration because it becomes the
            // configuration's program arguments. A missing default war aborts start here with
            // CoreException.
            String arguments = createArguments(
                    new SubProgressMonitor(monitor, 1),
                    warPathOrNull);

            checkCancel(monitor);
            ILaunchConfiguration config = createConfiguration(
                    new SubProgressMonitor(monitor, 1),
                    project,
                    arguments);

            // 起動する
            checkCancel(monitor);
            // launch stores the new launch in session, which checkActive then inspects.
            launch(
                    new SubProgressMonitor(monitor, 1),
                    config,
                    debugMode);
            // If the process has already ended by this point, checkActive returns false and the
            // state stays FALSE.
            state.setValue(checkActive());
        } finally {
            monitor.done();
        }
    }

    /**
     * キャンセルをチェックして例外を送出します。
     * @param monitor キャンセルの状態を確認するプログレスモニター
     */
    private void checkCancel(IProgressMonitor monitor) {
        // Called only between the steps of start, so a cancel takes effect at the next step
        // boundary and does not interrupt a running step. The unchecked exception passes through
        // start's finally block to the caller.
        assert monitor != null;

        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * 引数を生成します。
     * @param monitor プログレスモニター
     * @param warPathOrNull 利用可能な war ファイルの場所または {@code null}
     * @return 文字列表現
     * @throws CoreException デフォルトの War ファイルを利用できない場合
     */
    private String createArguments(IProgressMonitor monitor, IPath warPathOrNull) throws CoreException {
        assert monitor != null;

        monitor.beginTask(
                "Web\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306e\u69cb\u6210\u3092\u884c\u3063\u3066\u3044\u307e\u3059",
                1);
        try {
            File warPath;
            // With no path given, the bundled default is looked up and may fail with
            // CoreException. A supplied path is used as is, and its unit is reported directly, so
            // both branches consume the single unit.
            if (warPathOrNull == null) {
                warPath = getDefaultWarPath(new SubProgressMonitor(monitor, 1));
            } else {
                warPath = warPathOrNull.toFile();
                monitor.worked(1);
            }

            // The absolute path goes through toLiteral, so the program argument is one quoted
            // string rather than the bare path.
            return toLiteral(warPath.getAbsolutePath());
        } finally {
            monitor.done();
        }
    }

    /**
     * 文字列を Java 言語のリテラルに変換します。
     * このメソッドは単純変換を実現するのみで、ユニコードエスケープなどの特殊な機能は備えません。
     * @param string 文字列
     * @return Java 言語のリテラル文字列
     */
    private String toLiteral(String string) {
        assert string != null;

        // The regex captures each backslash or double quote, and the replacement writes a literal
        // backslash followed by the captured character. Example: the input a"b\c becomes a\"b\\c,
        // and the builder then wraps it as "a\"b\\c".
        final String escaped = string.replaceAll("([\\\\\"])", "\\\\$1"); //$NON-NLS-1$ //$NON-NLS-2$
        return new StringBuilder()
            .append('"')
            .append(escaped)
            .append('"')
            .toString();
    }

    /**
     * デフォルトの War ファイルのパスを取得します。
     * @param monitor プログレスモニター
     * @return War ファイルのパス
     * @throws CoreException War ファイルを利用できない場合
     */
    private File getDefaultWarPath(IProgressMonitor monitor) throws CoreException {
        assert monitor != null;

        monitor.beginTask(
                "\u6559\u80b2\u7528\u306eWeb\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30d5\u30ec\u30fc\u30e0\u30ef\u30fc\u30af\u3092\u8a2d\u5b9a\u3057\u3066\u3044\u307e\u3059",
                1);
        try {
            // An IOException from the library lookup becomes an error CoreException with its cause
            // kept, which aborts start before any configuration is made.
            return WeldeRixLibrary.getLibrary(DEFAULT_WAR).toFile();
        } catch (IOException e) {
            throw new CoreException(new Status(
                IStatus.ERROR,
                "welderix-eclipse", //$NON-NLS-1$
                "Web\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306e\u30d5\u30ec\u30fc\u30e0\u30ef\u30fc\u30af\u3092\u5229\u7528\u3067\u304d\u307e\u305b\u3093",
                e));
        } finally {
            monitor.done();
        }
    }

    /**
     * Web アプリケーションの起動構成を取得します。
     *
     * <p>起動構成は Java アプリケーションの起動構成タイプを使います。
     * 構成の名前は "welderix-eclipse" です。
     * @param monitor プログレスモニター
     * @param project プロジェクト
     * @param arguments プログラムの引数
     * @return 起動構成
     * @throws CoreException 起動構成の作成に失敗した場合
     */
    private ILaunchConfiguration createConfiguration(IProgressMonitor monitor, IProject project, String arguments) throws CoreException {
        assert monitor != null;
        assert project != null;

        monitor.beginTask(
                "Web\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306e\u8d77\u52d5\u69cb\u6210\u3092\u69cb\u7bc9\u3057\u3066\u3044\u307e\u3059",
                100);
        try {
            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager.getLaunchConfigurationType(
                    IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);

            // The working copy is created with no container and is never saved here; it is
            // returned and launched as is.
            ILaunchConfigurationWorkingCopy config = type.newInstance(null, "welderix-eclipse"); //$NON-NLS-1$

            // ALLOW_TERMINATE marks the launched VM as terminable, which matches the terminate
            // calls in launch and disposeSession.
            config.setAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
                    true);
            config.setAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                    project.getName());
            // Classpath computation for this launch is handed to WebAppClasspathProvider, which
            // appends the SDLOADER and ASM archives to the project's entries.
            config.setAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_CLASSPATH_PROVIDER,
                    WebAppClasspathProvider.ID);
            config.setAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
                    WEBAPP_MAIN);
            config.setAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
                    arguments);
            // Returning the working copy unsaved is enough, because launch accepts any
            // ILaunchConfiguration.
            return config;
        } finally {
            monitor.done();
        }
    }

    /**
     * 起動構成から Web アプリケーションを起動します。
     * @param monitor プログレスモニター
     * @param config 起動構成
     * @param debugMode デバッグモードで起動する場合は {@code true}
     * @throws CoreException 起動に失敗した場合
     */
    private void launch(IProgressMonitor monitor, ILaunchConfiguration config, boolean debugMode) throws CoreException {
        assert monitor != null;
        assert config != null;

        String mode = debugMode
                ? ILaunchManager.DEBUG_MODE
                : ILaunchManager.RUN_MODE;
        // The third argument builds the workspace before launching, and the fourth leaves the
        // launch unregistered. The next lines add it to the launch manager, whose listener from
        // the constructor calls checkActive on termination.
        ILaunch launch = config.launch(mode, monitor, true, false);

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        manager.addLaunch(launch);

        // Only the assignment holds the lock, so launching does not block isStarted or checkActive
        // while the process starts. A session that another start launched meanwhile is terminated,
        // so stop still reaches every server.
        synchronized (this) {
            if (this.session != null) {
                this.session.terminate();
            }
            this.session = launch;
        }
    }

    /**
     * Web アプリケーションサーバを停止します。
     * @param monitor プログレスモニター
     * @throws CoreException 停止に失敗した場合
     */
    public void stop(IProgressMonitor monitor) throws CoreException {
        // stop performs only the cleanup that start also begins with. The monitor is passed
        // straight through, so disposeSession opens its own one-unit task on it.
        if (monitor == null) {
            throw new IllegalArgumentException("monitor is null"); //$NON-NLS-1$
        }

        // セッションが残っていたら消す。
        disposeSession(monitor);
    }

    /**
     * セッションを破棄します。
     * @param monitor プログレスモニター
     * @throws CoreException プロセスのキルに失敗した場合
     */
    private synchronized void disposeSession(IProgressMonitor monitor) throws CoreException {
        assert monitor != null;

        monitor.beginTask(
                "\u30bb\u30c3\u30b7\u30e7\u30f3\u3092\u30af\u30ea\u30fc\u30f3\u30a2\u30c3\u30d7\u3057\u3066\u3044\u307e\u3059",
                1);
        try {
            // If terminate throws CoreException, the two assignments below are skipped, so the
            // session and state stay as they were. The finally block still ends the monitor task.
            if (session != null) {
                session.terminate();
            }

            this.session = null;
            // The flag is reset even when there was no session, so after a successful stop
            // isStarted reports false.
            state.setValue(Boolean.FALSE);
        } finally {
            monitor.done();
        }
    }

    /**
     * サーバの状態変化を受け取るリスナを登録します。
     * @param listener リスナ
     */
    public void addStateListener(IStateListener listener) {
        // Listeners are held by the State object and hear about value changes made by start and
        // disposeSession.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null"); //$NON-NLS-1$
        }
        state.addListener(listener);
    }

    /**
     * サーバの状態変化を受け取るリスナの登録を抹消します。
     * @param listener リスナ
     */
    public void removeStateListener(IStateListener listener) {
        state.removeListener(listener);
    }
}
