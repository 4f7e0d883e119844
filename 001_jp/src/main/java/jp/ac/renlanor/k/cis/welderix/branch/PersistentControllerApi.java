package jp.ac.renlanor.k.cis.welderix.branch;

import java.io.File;
import java.io.IOException;

/**
 * 内容をファイルに保存できるコントローラです。
 */
public interface PersistentControllerApi {

    /**
     * 内容を指定のファイルに保存します。
     * @param destination 保存先のファイル
     * @throws IOException 保存に失敗した場合
     */
    void save(File destination) throws IOException;
}
