package com.telravo.halp.modal;

/**
 * An employee's profile: the same profile reply as a user's, read by the employee screen.
 */
public class EmployeeDO extends UserNew {
}
