/*
 * Test runner for the stand-in: Robolectric's runner that starts the platform server stand-in before the app is
 * created, and shares the server and its routes (not the test helpers) between the runner and the test sandbox.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        PlatformServer.get();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        builder.doNotAcquirePackage("standin.PlatformServer");
        for (String area : PlatformServer.AREAS) {
            builder.doNotAcquirePackage("standin." + area + "Routes");
        }
        return builder.build();
    }
}
