/*
 * Gives the sound system a mixer built from dynamic proxies, so tests can see which clips the game
 * opens, starts and closes. Every Mixer and Clip call goes through invoke: it appends those three
 * clip calls to the shared log and answers the rest with fixed values.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** A sound card for the tests: while on, one mixer whose clips log open, start and close. */
public class FakeAudio extends MixerProvider implements InvocationHandler {
    static boolean on;
    static final StringBuffer log = new StringBuffer();
    /**
     * The empty braces are needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("fake", "tests", "", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return on ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{Mixer.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (proxy instanceof Clip && name.matches("open|start|close")) {
            log.append(name).append(' ');
        }
        if (name.equals("getLine")) {
            return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[]{Clip.class}, this);
        } else if (method.getReturnType() == boolean.class) {
            // Only isLineSupported answers true, so every line request is accepted.
            return Boolean.valueOf(name.equals("isLineSupported"));
        } else if (method.getReturnType() == int.class) {
            // -1 is AudioSystem.NOT_SPECIFIED for int queries.
            return Integer.valueOf(-1);
        }
        return name.equals("getMixerInfo") ? INFO : null;
    }
}
