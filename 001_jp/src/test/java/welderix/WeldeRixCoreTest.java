package welderix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * smartify は例外のメッセージ (無ければ種類) を持ち、所有クラスの呼び出し元から始まる例外を返す。
 */
public class WeldeRixCoreTest {

    static class Owner {
        static final WeldeRixCore CORE = new WeldeRixCore(Owner.class);

        static RuntimeException outer(Exception e) {
            return inner(e);
        }

        private static RuntimeException inner(Exception e) {
            return CORE.smartify(e);
        }
    }

    @Test
    public void smartifyKeepsTheMessageAndStartsAtTheCaller() {
        RuntimeException e = Owner.outer(new IllegalStateException("だめです"));
        assertEquals("だめです", e.toString());
        assertEquals(WeldeRixCoreTest.class.getName(), e.getStackTrace()[0].getClassName());
        assertEquals("smartifyKeepsTheMessageAndStartsAtTheCaller", e.getStackTrace()[0].getMethodName());

        assertEquals("java.lang.NullPointerException", Owner.outer(new NullPointerException()).getMessage());
    }
}
