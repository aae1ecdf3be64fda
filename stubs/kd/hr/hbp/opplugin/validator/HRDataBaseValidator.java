// Stand-in of the host platform (not its code): the base of the validators.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
