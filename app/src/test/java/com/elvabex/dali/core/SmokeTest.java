package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.ApplicationBean;
import com.elvabex.dali.core.entity.Application;
import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest {
    @Test
    public void app() {
        ApplicationBean b = Deployment.bean(ApplicationBean.class);
        b.create(new Application("k", "s"));
        assertTrue(b.validateApplicationKey("k", "s"));
    }
}
