CastToXY(CastToSingle(Geometry))
