package se.pelrabex.approve.dto;

/**
 * A custom relation of a model or object. None are filled in yet, so the maps that hold them stay
 * empty.
 */
public class CustomRelationDto {
}
