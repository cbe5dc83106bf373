package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTheLoginForm() throws Exception {
        ProgramHarness.start();
        ProgramHarness.waitFor(() -> ProgramHarness.display().getCurrent() instanceof LoginForm);
    }
}
