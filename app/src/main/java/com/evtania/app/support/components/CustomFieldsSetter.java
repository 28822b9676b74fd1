package com.evtania.app.support.components;

import com.evtania.app.support.CustomFields;

/**
 * Sets the form fields shared by the agent's requests.
 */
public interface CustomFieldsSetter {
    void setFormFields(CustomFields customFields);
}
